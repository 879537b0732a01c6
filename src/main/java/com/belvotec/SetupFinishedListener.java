package com.belvotec;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;

/**
 * Starts the inventory query only after a successful setup; otherwise it only logs and the product
 * list stays empty.
 */
class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener
{

    final PurchaseStore manager;

    SetupFinishedListener( PurchaseStore aNewManager )
    {
        this.manager = aNewManager;
    }

    @Override
    public void a( IabResult result )
    {
        if ( !result.c() )
        {
            // Oh noes, there was a problem.
            BelvoTec.log( "Problem setting up In-app Billing: " + result );
        }
        // Hooray, IAB is fully set up.  Now, let's get an inventory of stuff we own.
        else
        {
            BelvoTec.log( "IAB was successfully initialised..." );
            manager.queryInventory();
        }
    }
}
