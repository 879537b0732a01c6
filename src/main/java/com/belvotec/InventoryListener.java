/*
 * Handles the result of an inventory query for a PurchaseStore and updates the store's purchase
 * list dialog. On a usable result it rebuilds the product list from the fixed ids, applies the
 * inventory and keeps only valid products; otherwise it logs and leaves the list as it was. In
 * either case it then retitles the list dialog, if one exists, from the number of products.
 */
package com.belvotec;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;

class InventoryListener implements IabHelper.QueryInventoryFinishedListener
{
    final PurchaseStore manager;

    InventoryListener( PurchaseStore aManager )
    {
        this.manager = aManager;
    }

    @Override
    public void a(IabResult result, Inventory inv)
    {
        if( result.d() || ( inv == null ) )
        {
            if( result.d() ) BelvoTec.log( "Could not obtain." );
            if( inv == null ) BelvoTec.log( "null inventory" );
            BelvoTec.log( "Failed to retrieve inventory" );
        }
        else
        {
            // This order is required. refreshProducts replaces the list with fresh IapProduct
            // objects, applyInventory updates them, and filterAvailable then drops those that
            // isValid rejects.
            manager.refreshProducts();
            manager.applyInventory( inv );
            manager.filterAvailable();
        }

        String msg;
        // The count is taken after filtering. One product gives "Select product to unlock :", and
        // two give "Select product(s) to unlock :".
        int count = manager.products.size();

        if( manager.purchaseListDialog != null )
        {
            //there is no product available
            if ( count == 0 )
            {
                msg = "Sorry, no product available at the moment ";
                if( result.c() ) // query succeeded but returned no product
                    msg += "\n(check your internet connection)";
                else
                    msg += "\n(code=" + result.a() + ")";
            }
            else
            {
                //there are some IAP product
                msg = "Select product";
                if ( count > 1 ) msg += "(s)";
                msg += " to unlock :";
            }
            manager.purchaseListDialog.setTitle( msg );
        }
    }
}
