/*
 * Binds sound pack purchase rows, combining store state, download state and preview playback. A
 * skus list mirrors inApps index for index so that download callbacks, which name a sku, can find
 * their row; it is rebuilt whenever the list is set. Each bind asks ImportManager for a download
 * id for the pack's sku. From that id and the owned and local-owned flags it decides which of the
 * buy button, download button, progress bar and check mark to show. setDownloadFinished later
 * marks a pack local and refreshes only its row.
 */
package com.evlevan.remixlive.adapters;

import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.InAppHolder;
import com.evlevan.remixlive.database.ImportManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class InAppPackAdapter extends InAppAdapter {

    public InAppPackAdapter(List<InAppDesc> inApps, InAppInteractionListener inAppInteractionListener) {

        super(inApps, inAppInteractionListener, InAppDesc.InAppType.PACK);

        // Field initializers such as skus run after super returns and before this body, so the
        // list exists when computeSkuKeys is called.
        if (inApps != null) {
            this.inApps = inApps;
            computeSkuKeys();
        }
    }

    @Override
    public void setInApps(List<InAppDesc> inApps) {
        super.setInApps(inApps);
        if (inApps != null) {
            computeSkuKeys();
        }
    }

    /**
     * Skus in the same order as inApps; indexOf here gives a row position, or -1 when absent.
     */
    List<String> skus = new ArrayList<>();

    /**
     * Needs a non-null inApps; both callers check for null first.
     */
    private void computeSkuKeys() {
        skus.clear();
        for (InAppDesc inAppDesc : inApps) {
            skus.add(inAppDesc.sku);
        }
    }

    @Override
    public void onBindViewHolder(final InAppHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final InAppDesc inAppDesc = inApps.get(position);
        holder.titleTextView.setText(inAppDesc.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.descTextView.setText(Html.fromHtml(inAppDesc.desc, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            holder.descTextView.setText(Html.fromHtml(inAppDesc.desc));
        }

        // Pack type 0 shows the loop label; any other value shows the loop and drum label.
        holder.packType.setText(inAppDesc.packTypeID == 0 ? R.string.loop : R.string.loop_drum);

        // A non-negative download id marks the row as downloading.
        long downloadID = ImportManager.getInstance(holder.itemView.getContext()).getDownloadIDFromSku(inAppDesc.sku);

        holder.downloading = downloadID >= 0;
        // A full discount makes the pack free, so it counts as owned
        inAppDesc.ownedByUser = inAppDesc.ownedByUser || inAppDesc.discount == 100;

        // Not owned, not downloading and not local shows the buy button; owned but neither
        // downloading nor local shows the download button; downloading shows the progress bar. For
        // example an owned pack with no download and no local copy shows only the download button.
        holder.buyBtn.setVisibility(inAppDesc.ownedByUser || holder.downloading || inAppDesc.isLocalOwned ? View.INVISIBLE : View.VISIBLE);
        holder.discountTv.setVisibility(holder.buyBtn.getVisibility());
        holder.downloadBtn.setVisibility(inAppDesc.ownedByUser && !holder.downloading && !inAppDesc.isLocalOwned ? View.VISIBLE : View.GONE);
        holder.downloadProgressBar.setVisibility(holder.downloading ? View.VISIBLE : View.GONE);

        // Tapping the progress bar asks the listener to cancel this pack's download.
        holder.downloadProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inAppInteractionListener != null) {
                    inAppInteractionListener.onCancellingDownloadInApp(inAppDesc);
                }
            }
        });

        holder.checkView.setVisibility(inAppDesc.isLocalOwned ? View.VISIBLE : View.GONE);

        // Clears progress left on a recycled view when this row has no download.
        if(!holder.downloading){
            holder.downloadProgressBar.setProgress(0);
        }

        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inAppInteractionListener != null) {
                    inAppInteractionListener.onDownloadingInApp(inAppDesc, holder.getAdapterPosition());
                }
                // Rebinds all rows so they read their download state from ImportManager again.
                notifyDataSetChanged();
            }
        });

        // As in the effects list, isPlaying is captured at bind time and handed to the listener on
        // click.
        final boolean isPlaying = TextUtils.equals(currentPlayingInAppSku, inAppDesc.sku);
        holder.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inAppInteractionListener != null) {
                    inAppInteractionListener.onPreviewingInApp(inAppDesc, isPlaying, holder.getAdapterPosition());
                }
            }
        });

        // Rows that are not previewing reset progress a recycled view may still carry.
        if(!isPlaying)
            holder.previewProgressBar.setProgress(0);
        holder.playBtn.setSelected(isPlaying);


        // The pack logo is loaded with Picasso as a plain image, not through an SVG request
        // builder.
        Picasso.with(holder.itemView.getContext())
                .load(Uri.parse(inAppDesc.logoURLStr))
                .into(holder.logoImageView);
    }

    /**
     * Finds the row by sku; an empty list or unknown key does nothing, otherwise the pack is
     * marked local and only that row is rebound.
     */
    public void setDownloadFinished(String contentKey, boolean isLocal) {
        if ( inApps != null && inApps.size() > 0 ) {
            int pos = skus.indexOf(contentKey);
            if ( pos >= 0 ) {
                InAppDesc inAppDesc = inApps.get(pos);
                inAppDesc.isLocalOwned = isLocal;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Returns the row index for the sku, which equals the stable id from getItemId, or -1 when the
     * sku is not listed.
     */
    public long getItemIdBySku(String sku) {
        return skus.indexOf(sku);
    }
}
