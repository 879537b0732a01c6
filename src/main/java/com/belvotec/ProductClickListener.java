/*
 * Handles taps in the store's purchase list dialog. The tapped row's position indexes the store's
 * live products list, and that product is passed to launchPurchase. When the list is null or the
 * position is too large, a short toast shows the position instead, if a context was given.
 */
package com.belvotec;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class ProductClickListener implements AdapterView.OnItemClickListener
{
    final PurchaseStore manager;

    private final Activity activity;
    private final Context context;

    ProductClickListener( PurchaseStore aManager, Activity activity, Context context )
    {
        this.manager = aManager;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onItemClick( AdapterView parent, View view, int position, long id )
    {
        // The list is read at tap time, so rows rebuilt by a later inventory refresh are matched
        // by their current positions.
        if(	( this.manager.products != null ) && ( position < this.manager.products.size() ) ) {
            IapProduct pi = (IapProduct)this.manager.products.get( position );
            this.manager.launchPurchase( this.activity, pi );
        } else if( this.context != null )
            Toast.makeText( this.context, "Wrong product clicked. No purchase made. " + position, 0 ).show();
    }
}
