package com.evlevan.drumlive.objects;

import com.evlevan.common.objects.InAppDesc;

/**
 * A pack of BeatSnap's library: a pack of the database, of the store JSON or of both
 */
public final class PackStoreDesc {

	/** read from the database's isPremium column by its ordinal */
	public enum PricingType {
		/**
		 * The database stores the ordinal, so reordering or inserting constants changes the
		 * meaning of stored rows.
		 */
		FREE,
		PREMIUM,
		PREMIUM_WITH_REWARDED
	}

	public final String sku;
	/**
	 * -1 while no database id has been set.
	 */
	public long packId = -1;
	public boolean isFavorite;
	public boolean isLocalOwned;
	public String title;
	public String desc;
	public String logoURLStr;
	public String resetFilePath;
	public String localBannerArtworkUrl;
	public String bannerArtworkUrl;
	public String previewURLStr;
	public String downloadURLStr;
	public int categoryID;
	public PricingType pricingType;

	public PackStoreDesc(String sku) {
		this.sku = sku;
	}

	/**
	 * Takes the store's description of the pack
	 */
	public void copyInfosFromInAppDesc(InAppDesc inAppDesc) {
		// Copies only the store's fields. packId, isFavorite, pricingType, the artwork and the
		// reset path keep their values.
		title = inAppDesc.title;
		desc = inAppDesc.desc;
		categoryID = inAppDesc.categoryID;
		previewURLStr = inAppDesc.previewURLStr;
		downloadURLStr = inAppDesc.downloadURLStr;
		logoURLStr = inAppDesc.logoURLStr;
		isLocalOwned = inAppDesc.isLocalOwned;
	}
}
