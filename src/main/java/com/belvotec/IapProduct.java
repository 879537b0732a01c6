/*
 * Holds one purchasable item's SKU, store title, price, description, ownership flag and logo,
 * starting empty and filled later from a billing Inventory. updateFromInventory sets the flag and
 * the detail strings, and getSummary builds the row text, marking it when isValid finds any text
 * field still empty or no logo.
 */
package com.belvotec;

import com.android.vending.billing.Inventory;
import com.android.vending.billing.SkuDetails;

class IapProduct {
	private String title;
	private String price;
	private String description;
	final PurchaseStore manager;
	private String sku;
	private int logoRes;
	private boolean owned;
	
	public IapProduct(PurchaseStore manager, String sku) {
		super();
		this.manager = manager;
		this.sku = sku;
		this.title = "";
		this.price = "";
		this.description = "";
		this.owned = false;
		// -1 marks no logo; only the remove_watermark SKU gets a drawable, so isValid reports
		// every other SKU as invalid.
		this.logoRes = -1;
		if(sku.equals("remove_watermark"))
			this.logoRes = R.drawable.iab_item_wmark_50px;
	}
	void updateFromInventory(Inventory inventory){
		// A null inventory leaves every field unchanged and is only logged.
		if(inventory==null){
			BelvoTec.log(":::: inventory==null");
		}else{
			owned = inventory.b(sku);
			SkuDetails details = inventory.a(this.sku);
			// Without details the strings stay as they were, empty for a new product.
			if(details!=null){
				title = details.b();
				price = details.c();
				description = details.d();
				// strip the "(app name)" suffix
				price = price.replace("("+manager.appName+")", "");
			}else
				BelvoTec.log(":::: sku details==null");
		}
	}
	final String getSku(){
		return sku;
	}
	final int getLogoResId(){
		return logoRes;
	}
	final boolean isValid(){
		return !(logoRes<0 || title.isEmpty() || price.isEmpty() || description.isEmpty() || sku.isEmpty());
	}
	final String getSummary(){
		String s = "";
		if(!this.isValid()) s += "  NO VALID !!!!! \n";
		s += this.price;
		s += " "+this.title;
		s += " :\n\n";
		s += this.description+"\n";
		s += (owned)?"\nYou already own this product.":"";
		return s;
	}
	void setOwned(boolean owned){
		this.owned=owned;
	}
	final boolean isOwned(){
		return this.owned;
	}
}
