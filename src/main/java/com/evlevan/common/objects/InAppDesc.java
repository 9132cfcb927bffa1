/*
 * Holds one product's data in public mutable fields, filled from a store JSON entry by
 * parseInAppDesc, which leaves the price fields and both ownership flags at their defaults.
 * Parcelable support writes and reads every field, so instances can pass through Bundles and
 * Intents.
 */
package com.evlevan.common.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app product of the store: its description from the store JSON, its price from Google Play
 * and whether the user owns it
 */
public final class InAppDesc implements Parcelable {

	public enum InAppType {
		PACK,
		FEATURE,
		FX
	}

	public final String sku;
	public String title;
	public String desc;
	public String price;
	public long priceInMicro;
	public String priceCurrency;
	/** percentage, 100 = free */
	public int discount;
	public int categoryID;
	public int packTypeID;
	public String logoURLStr;
	public String previewURLStr;
	public String downloadURLStr;
	/**
	 * Set from the billing service's purchases; isLocalOwned is a separate flag that the purchase
	 * query does not touch.
	 */
	public boolean ownedByUser = false;
	public boolean isLocalOwned = false;

	public InAppDesc(String sku) {
		this.sku = sku;
	}

	/**
	 * @param inAppObject an entry of the store JSON's "inapp" array
	 */
	public static InAppDesc parseInAppDesc(JSONObject inAppObject) throws JSONException {
		// The SKU is required: getString throws JSONException when inapplink is missing, while the
		// other fields fall back to the optString and optInt defaults.
		InAppDesc inAppDesc = new InAppDesc(inAppObject.getString("inapplink"));
		inAppDesc.title = inAppObject.optString("title");
		inAppDesc.desc = inAppObject.optString("description");
		inAppDesc.discount = inAppObject.optInt("discount_android");
		inAppDesc.categoryID = inAppObject.optInt("category_id");
		inAppDesc.packTypeID = inAppObject.optInt("pack_type_id");
		inAppDesc.logoURLStr = inAppObject.optString("artwork_272");
		inAppDesc.previewURLStr = inAppObject.optString("audio_preview_url");
		inAppDesc.downloadURLStr = inAppObject.optString("download_url");
		return inAppDesc;
	}

	//--------------------------------------------------------------------------------------------------------------PARCELABLE

	private InAppDesc(Parcel in) {
		// Reads must follow writeToParcel's order and types exactly; a new field has to be added
		// at the same place in both.
		sku = in.readString();
		title = in.readString();
		desc = in.readString();
		price = in.readString();
		priceInMicro = in.readLong();
		priceCurrency = in.readString();
		discount = in.readInt();
		categoryID = in.readInt();
		packTypeID = in.readInt();
		logoURLStr = in.readString();
		previewURLStr = in.readString();
		downloadURLStr = in.readString();
		// Booleans travel as one byte each, 1 for true and 0 for false.
		ownedByUser = in.readByte() != 0;
		isLocalOwned = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sku);
		dest.writeString(title);
		dest.writeString(desc);
		dest.writeString(price);
		dest.writeLong(priceInMicro);
		dest.writeString(priceCurrency);
		dest.writeInt(discount);
		dest.writeInt(categoryID);
		dest.writeInt(packTypeID);
		dest.writeString(logoURLStr);
		dest.writeString(previewURLStr);
		dest.writeString(downloadURLStr);
		dest.writeByte((byte) (ownedByUser ? 1 : 0));
		dest.writeByte((byte) (isLocalOwned ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Required by Parcelable for rebuilding instances through the private Parcel constructor.
	 */
	public static final Creator<InAppDesc> CREATOR = new Creator<InAppDesc>() {
		@Override
		public InAppDesc createFromParcel(Parcel in) {
			return new InAppDesc(in);
		}

		@Override
		public InAppDesc[] newArray(int size) {
			return new InAppDesc[size];
		}
	};
}
