/*
 * Handles in-app billing for one product id, remove_watermark. The constructor creates the static
 * IabHelper and starts setup, and a successful setup calls queryInventory. InventoryListener then
 * rebuilds the products list, which the purchase dialogs show. A tap in a dialog calls
 * launchPurchase, and PurchaseFinishedListener reports the outcome back. billingHelper is static:
 * a second instance replaces the first one's helper, and dispose clears it for every instance.
 */
package com.belvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.util.ArrayList;
import java.util.Iterator;

public class PurchaseStore
{
    final static String REMOVE_WATERMARK    = "remove_watermark"; // I want to remove this apps watermark, pretty please

    /**
     * A raw list of IapProduct objects, shared with the list dialog's adapter and click listener.
     * Its contents are replaced in place and never reassigned after initProducts.
     */
    public ArrayList products;

    // The helper object
    static IabHelper billingHelper;

    private IapItemAdapter productAdapter;
    private AlertDialog purchaseAlertDialog;


    /**
     * Package-private so InventoryListener can retitle it. It stays null until showPurchaseList
     * first calls createDialogs.
     */
    AlertDialog purchaseListDialog;
    String appName;

    /**
     * One listener instance, created with this store, is reused for every purchase flow.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new PurchaseFinishedListener( this );

    //////////////////////////////////
    //	Billing Initialization Stuff	//
    //////////////////////////////////
    private static String getBillingKey()
    {
        return "RFZ7D1EjG3A0DjlxHCcPZRsQRWxANy4DKHsYbxEaGQQCWww0OzdLIjc/FGANKC0FEyMADnkrACclcBUuOAdpKBp6HnM1LSJ0GyY9AiwsJBsDHwwqASM+RR56IQEVCxIUKHMgaFYAADsBKA9dLgUgeBwGTRIDEjMQLlsaPlA4H38/Lz1MHjAzNxMXS2pcXG0RMzV0fj4Yf3IXGiwUMSNEERklNzkbOxp7CgwNBDwlAhIDLygxHlglHhMxClppHHoGFB04Yhh3QjICWzodJDokXDVlGXMbWj4RFBIfaBwYLjMZBAl4ESYFWxoONzQ1Dz8JKzRxDVoLJVMJey5FBl0eAigFMwsuLA==eHt+MBwlFxgjMSoBPTsBF306WAd0Y3I0FA4ZFSAHeTEYGSESByojBnRjcjM5fDNkETwCFgchMBpxex0hXgVFShx5FCUPD3QHDTIOZhBiABNkXkYeLR4MISkTDDkhG1AlBQQGdkQCVSsTLC43MhI0FBgqADgUFQAoUgF6FgYNMR8lZg==";
    }

    /**
     * Reads the app name for popups, passes the string from getBillingKey through
     * StringXorDecoder.decodeKeys and builds the helper from the result. initProducts runs before
     * setupBilling, so products is non-null by the time a setup callback reaches queryInventory.
     */
    public PurchaseStore( Activity aActivity, Context aContext )
    {
        // get application name to display in popups and alerts
        this.appName = aContext.getString( R.string.app_name );
        // Create helper, passing it our decoded key.
        String decodedKey = StringXorDecoder.decodeKeys( PurchaseStore.getBillingKey() );

        billingHelper = new IabHelper( aContext, decodedKey );

        initProducts();
        setupBilling();
    }


    ////////////////////////////
    //	Billing Product Stuff	//
    ////////////////////////////
    private void initProducts()
    {
        products = new ArrayList();
    }

    /**
     * Returns a new list holding only REMOVE_WATERMARK. Both refreshProducts and the inventory
     * query use these ids.
     */
    private ArrayList getProductIds()
    {
        ArrayList aTempId = new ArrayList();
        aTempId.add( PurchaseStore.REMOVE_WATERMARK );
        return aTempId;
    }

    /**
     * Clears the list and fills it with new IapProduct objects, so any owned flag set earlier is
     * lost until applyInventory runs on the new objects.
     */
    final void refreshProducts()
    {
        if(	products != null )
        {
            products.clear();
            for(	Object aObject : getProductIds() )
            {
                String s = ( String )aObject;
                products.add(	new IapProduct( this, s ) );
            }
        }
    }

    //////////////////////////////////
    //	Billing Initialization Stuff	//
    //////////////////////////////////
    private void setupBilling() 
    {
        try
        {
            // Any exception from starting setup is only logged. No inventory query follows, so
            // products stays empty.
            billingHelper.a( new SetupFinishedListener( this ) );
        }
        catch( Exception lEx )
        {
            BelvoTec.log( "Exception with queryInventory" );
            lEx.printStackTrace();
        }
    }

    /**
     * Returns false whenever the product is not in the list, for example before an inventory
     * result arrives or after it was filtered out.
     */
    public boolean isWatermarkRemoved()
    {
        IapProduct oProduct = findProduct( REMOVE_WATERMARK );
        if( oProduct != null ) return oProduct.isOwned();
        else                   return false; // no product therefore not removed
    }



    /**
     * The list dialog shows products through an IapItemAdapter and a ProductClickListener. Its
     * title shows a waiting text until InventoryListener sets one. The alert dialog cannot be
     * cancelled, and showAlert sets its message for each call.
     */
    private void createDialogs( Activity mActivity, Context mContext )
    {
        LinearLayout linlaHeaderProgress = new LinearLayout( mContext );
        linlaHeaderProgress.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        linlaHeaderProgress.setOrientation( LinearLayout.VERTICAL );

        productAdapter = new IapItemAdapter( this, mContext, products );
        productAdapter.setNotifyOnChange( true );
        ListView lstView = new ListView( mContext );
        lstView.setAdapter( productAdapter );
        lstView.setOnItemClickListener( new ProductClickListener( this, mActivity, mContext ) );
        linlaHeaderProgress.addView( lstView );

        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        builder.setView( linlaHeaderProgress );
        builder.setTitle( "Please wait while refreshing list of products..." )
                .setCancelable( true )
                .setNegativeButton( "Close", null );

        purchaseListDialog = builder.create();

        AlertDialog.Builder lBuilder = new AlertDialog.Builder( mContext );
        lBuilder.setCancelable( false )
                .setPositiveButton( "ok", null );

        purchaseAlertDialog = lBuilder.create();
    }

    /**
     * Builds and shows a new dialog on every call. It holds the message and a one-row list whose
     * watermark product is a new IapProduct, not an entry of products, and the list is bound to a
     * ProductListClickListener over that private list.
     */
    public void showMessage( Activity mActivity, Context mContext, final String msg )
    {
        LinearLayout lL = new LinearLayout( mContext );
        lL.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        lL.setOrientation( LinearLayout.VERTICAL );

        final TextView textView = new TextView( mContext );
        textView.setText( msg + "\n" );
        textView.setTextSize( 15 );
        textView.setTextColor( 0xFFDDDDDD );
        lL.addView( textView );

        //One product Adapter
        ArrayList tp = new ArrayList();
        tp.add( new IapProduct( this, REMOVE_WATERMARK ) );
        IapItemAdapter productAdapter = new IapItemAdapter( this, mContext, tp );
        productAdapter.setNotifyOnChange( true );

        ListView lstView = new ListView( mContext );
        lstView.setAdapter( productAdapter );
        lstView.setOnItemClickListener( new ProductListClickListener( this, tp, mActivity, mContext ) );
        lL.addView( lstView );

        AlertDialog.Builder b = new AlertDialog.Builder( mContext );

        b.setView( lL );

        b.setCancelable( true )
                .setNegativeButton( "ok", null );

        AlertDialog alert = b.create();
        alert.show();
    }

    final void dismissListDialog()
    {
        if( purchaseAlertDialog == null ) BelvoTec.log( "mPurchaseAlertWindow==null" );
        else
        {
            purchaseListDialog.cancel();
        }
    }

    /**
     * Shows a message only after createDialogs has run, which happens on the first
     * showPurchaseList. Before that it only logs.
     */
    void showAlert( final String aText )
    {
        if (purchaseAlertDialog == null) BelvoTec.log("mPurchaseAlertWindow==null");
        else
        {
            BelvoTec.log( "showAlert : message = " + aText );
            purchaseAlertDialog.setMessage( aText );
            purchaseAlertDialog.show();
        }
    }

    /**
     * The dialogs are built on the first call and reused afterwards, so they keep the activity and
     * context passed on that first call.
     */
    public void showPurchaseList( Activity mActivity, Context mContext )
    {
        if( purchaseListDialog == null )
            createDialogs( mActivity, mContext );
        if( purchaseListDialog != null )
            purchaseListDialog.show();
        else BelvoTec.log( "mPurchaseListWindow==null" );
    }


    /**
     * Every element must be an IapProduct. The cast fails for anything else.
     */
    void applyInventory( Inventory inventory )
    {
        // apply inventory to all available products
        for(	Object aProduct : products )
        {
            ( (IapProduct)aProduct ).updateFromInventory( inventory );
        }
    }

    /**
     * Works from a copy, so the list is cleared and refilled without modifying it while iterating.
     * Valid products keep their order: a valid A and an invalid B give just A.
     */
    final void filterAvailable()
    {
        ArrayList tp = new ArrayList( this.products );
        this.products.clear();
        Iterator it = tp.iterator();

        while( it.hasNext() )
        {
            IapProduct p = (IapProduct)it.next();
            if( p.isValid() ) this.products.add( p );
        }
    }

    /**
     * Linear search that returns the first product whose SKU equals aSku, or null when none
     * matches.
     */
    final IapProduct findProduct( String aSku )
    {
        for( Iterator localIterator = this.products.iterator(); localIterator.hasNext(); ) {
            IapProduct p = (IapProduct)localIterator.next();
            if( p.getSku().equals( aSku ) ) return( p );
        }
        return null;
    }

    /**
     * Filters the current list first. The helper's answer then goes to a new InventoryListener,
     * which rebuilds the list from the fixed ids.
     */
    public void queryInventory()
    {
        filterAvailable();

        IabHelper.QueryInventoryFinishedListener lInventoryListener =
                new InventoryListener( this );
        billingHelper.a( true, getProductIds(), lInventoryListener );

    }

    /**
     * Passes the activity result to the helper and returns its boolean unchanged.
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (!billingHelper.a(requestCode, resultCode, data))
            return false;
        else
            return true;
    }

    /**
     * After this, billingHelper is null for every instance, which PurchaseFinishedListener checks
     * before acting on a result.
     */
    public void dispose()
    {
        if( billingHelper != null )
            billingHelper.a();
        billingHelper = null;
    }

    boolean verifyPurchase( Purchase purchase )
    {
        String nonce = purchase.d();

        BelvoTec.log( "State from purchase : "+ purchase.c() );
        BelvoTec.log( "payload from purchase : "+ nonce );

        return true;
    }

    /**
     * Only the watermark SKU starts a flow, and only when it is not already owned. Both refusals
     * go through showAlert, which shows nothing until the dialogs exist. The flow passes the
     * shared finished listener and an empty payload string.
     */
    public void launchPurchase( Activity mActivity, IapProduct prod )
    {
        BelvoTec.log( "Clicked prod " + prod.getSku() );
        if(	prod.getSku().equals( REMOVE_WATERMARK ) )
        {
            if( isWatermarkRemoved() ) showAlert( "You have already purchased this item." );
            else
            {
                showWaitScreen( true );

                BelvoTec.log( "Launching purchase flow for prod " + prod.getSku() + ". nonce: " );
                // 10001 = request code
                billingHelper.a( mActivity, prod.getSku(), 10001, purchaseFinishedListener, "" );
            }
        }
        else showAlert( "Unkown product!" );
    }

    /**
     * Only logs the requested state. No screen is shown or hidden.
     */
    void showWaitScreen( boolean aVisible )
    {
        BelvoTec.log( "Wait screen = "+ aVisible );
    }

}
