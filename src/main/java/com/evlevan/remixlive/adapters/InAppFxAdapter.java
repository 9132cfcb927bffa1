/*
 * Binds effect purchase rows, adding preview playback to the shared InAppAdapter binding. Each
 * bind sets the title, HTML description and price, toggles the buy button and check mark by
 * purchase state, and loads the SVG logo. A row counts as previewing when its sku equals
 * currentPlayingInAppSku. The play button passes that state to the listener, and
 * setCurrentPlayingInAppSku rebinds all rows when the previewed sku changes.
 */
package com.evlevan.remixlive.adapters;

import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caverock.androidsvg.SVG;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.InAppHolder;
import com.evlevan.remixlive.billing.RemixliveBillingController;

import java.io.InputStream;
import java.util.List;

public final class InAppFxAdapter extends InAppAdapter {

    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> svgRequestBuilder;

    public InAppFxAdapter(List<InAppDesc> inApps, InAppInteractionListener inAppInteractionListener, GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> svgRequestBuilder) {
        super(inApps, inAppInteractionListener, InAppDesc.InAppType.FX);
        this.svgRequestBuilder = svgRequestBuilder;
    }

    @Override
    public void onBindViewHolder(final InAppHolder holder, int position) {
        // Runs first so the buy listener and discount text are in place before this method changes
        // their visibility.
        super.onBindViewHolder(holder, position);

        final InAppDesc inAppDesc = inApps.get(position);

        holder.titleTextView.setText(inAppDesc.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.descTextView.setText(Html.fromHtml(inAppDesc.desc, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            holder.descTextView.setText(Html.fromHtml(inAppDesc.desc));
        }

        if (!TextUtils.isEmpty(inAppDesc.price)) {
            holder.buyBtn.setText(inAppDesc.price);
        } else {
            // An empty price falls back to the generic buy label, so a recycled row never keeps
            // another item's price.
            holder.buyBtn.setText(R.string.buy);
        }

        // Purchased effects hide the buy button and old price and show the check mark instead.
        holder.buyBtn.setVisibility(RemixliveBillingController.isInAppPurchased(inAppDesc.sku) ? View.INVISIBLE : View.VISIBLE);
        holder.discountTv.setVisibility(holder.buyBtn.getVisibility());

        holder.checkView.setVisibility(RemixliveBillingController.isInAppPurchased(inAppDesc.sku) ? View.VISIBLE : View.GONE);

        svgRequestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .load(Uri.parse(inAppDesc.logoURLStr))
                .into(holder.logoImageView);

        // Captured at bind time and passed to the click listener, so the listener learns whether
        // this row was playing; a change only shows after the next rebind.
        final boolean isPlaying = TextUtils.equals(currentPlayingInAppSku, inAppDesc.sku);
        // A recycled view may still hold another row's preview progress, so rows that are not
        // playing reset it.
        if(!isPlaying)
            holder.previewProgressBar.setProgress(0);

        // Rows without a preview URL hide both preview controls.
        if(TextUtils.isEmpty(inAppDesc.previewURLStr)){
            holder.previewProgressBar.setVisibility(View.GONE);
            holder.playBtn.setVisibility(View.INVISIBLE);
        }else{
            holder.previewProgressBar.setVisibility(View.VISIBLE);
            holder.playBtn.setVisibility(View.VISIBLE);
        }


        // getAdapterPosition is read at click time, so the listener gets the row's current
        // position even after items shift.
        holder.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inAppInteractionListener != null) {
                    inAppInteractionListener.onPreviewingInApp(inAppDesc, isPlaying, holder.getAdapterPosition());
                }
            }
        });
        // Marks the play button as selected while this row is the one previewing.
        holder.playBtn.setSelected(isPlaying);
    }
}
