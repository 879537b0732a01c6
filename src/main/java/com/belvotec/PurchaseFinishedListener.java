/*
 * Handles the end of a purchase flow started by PurchaseStore.launchPurchase. It first asks the
 * store for a new inventory and closes the list dialog. It stops early if the store's static
 * helper is now null, if the result check fails, or if verifyPurchase rejects the purchase. For
 * the watermark product it then marks the matching product owned, shows a congratulation alert and
 * hides the wait screen.
 */
package com.belvotec;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
{

    final PurchaseStore manager;

    PurchaseFinishedListener( PurchaseStore aManager )
    {
        this.manager = aManager;
    }

    // Callback when the purchase process finishes
    @Override
    public void a(IabResult result, Purchase purchase)
    {
        // Runs before any outcome check, so an inventory refresh is requested for every outcome.
        // Its result is handled by a new InventoryListener.
        manager.queryInventory();

        manager.dismissListDialog();
        BelvoTec.log( "Purchase finished: "+ result +", purchase: "+ purchase );

        // if we were disposed of in the meantime, end processing.
        if( PurchaseStore.billingHelper == null ) return;

        if( result.d() )
        {
            BelvoTec.log( "Error purchasing: "+ result );
            manager.showWaitScreen( false );
            return;
        }


        if( !manager.verifyPurchase( purchase ) )
        {
            BelvoTec.log( "Error purchasing. Authenticity verification failed." );
            manager.showWaitScreen( false );
            return;
        }

        BelvoTec.log( "Purchase successful." );
        // Only the watermark SKU is acted on. Any other SKU gets no alert, and
        // showWaitScreen(false) is not called for it.
        if( purchase.b().equals( PurchaseStore.REMOVE_WATERMARK ) ) {
            BelvoTec.log( "Purchase is " + purchase.b() );
            String alertTitle;

            IapProduct product = manager.findProduct( PurchaseStore.REMOVE_WATERMARK );
            // Only the product currently in the store's list is marked. If it is missing there,
            // isWatermarkRemoved stays false until an inventory result marks it.
            if( product != null ) product.setOwned( true );

            alertTitle = "";

            alertTitle += "Congratulations, for your purchase!\n\n";
            alertTitle += "From now on, all montages you save will not have the watermark anymore. This applies to both new and existing montages. For existing ones, you will need to re-open the project and re-save.\n";

            manager.showAlert( alertTitle );

            manager.showWaitScreen( false );
        }
    }
}
