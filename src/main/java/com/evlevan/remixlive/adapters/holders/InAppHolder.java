/*
 * Looks up every view that any of the four product layouts may hold, so one holder type serves
 * rows and cards alike. findViewById returns null for an id the inflated layout lacks, so binding
 * code must null-check each field before using it.
 */
package com.evlevan.remixlive.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.remixlive.R;

/**
 * Row or card of an in-app product (row_inapp_pack_item, row_inapp_fx_item, row_inapp_feature_item, card_inapp_pack);
 * the views a layout lacks are null
 */
public final class InAppHolder extends RecyclerView.ViewHolder {

	public final Button buyBtn;
	public final TextView discountTv;
	public final TextView titleTextView;
	public final TextView descTextView;
	public final TextView packType;
	public final TextView priceLabel;
	public final TextView genreLabel;
	public final ImageView checkView;
	public final ImageView logoImageView;
	public final ProgressBar previewProgressBar;
	public final ImageButton playBtn;
	public final ImageButton downloadBtn;
	public final ProgressBar downloadProgressBar;
	/**
	 * The one non-final field, left false by the constructor; it is state that binding code can
	 * change between binds, unlike the view references.
	 */
	public boolean downloading;

	public InAppHolder(View itemView) {
		super(itemView);
		buyBtn = (Button) itemView.findViewById(R.id.buy_btn);
		discountTv = (TextView) itemView.findViewById(R.id.discount_tv);
		titleTextView = (TextView) itemView.findViewById(R.id.title_tv);
		descTextView = (TextView) itemView.findViewById(R.id.desc_tv);
		packType = (TextView) itemView.findViewById(R.id.pack_type_tv);
		priceLabel = (TextView) itemView.findViewById(R.id.price_label);
		genreLabel = (TextView) itemView.findViewById(R.id.genre_label);
		checkView = (ImageView) itemView.findViewById(R.id.check_view);
		logoImageView = (ImageView) itemView.findViewById(R.id.logo_iv);
		previewProgressBar = (ProgressBar) itemView.findViewById(R.id.preview_progress);
		playBtn = (ImageButton) itemView.findViewById(R.id.play_btn);
		downloadBtn = (ImageButton) itemView.findViewById(R.id.download_btn);
		downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
	}
}
