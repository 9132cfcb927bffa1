/*
 * Shared RecyclerView base for in-app purchase lists of packs, effects or features. The
 * constructor fixes the item type, which picks the row layout in onCreateViewHolder, and builds a
 * currency formatter for the default locale. onBindViewHolder wires the buy button to the
 * interaction listener, shows the store price and, for a partial discount, a struck-through
 * pre-discount price; subclasses call it first and then fill in their own fields.
 * currentPlayingInAppSku is shared state that subclasses compare against to mark the row being
 * previewed.
 */
package com.evlevan.remixlive.adapters;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.InAppHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public abstract class InAppAdapter extends RecyclerView.Adapter<InAppHolder> {

    protected List<InAppDesc> inApps = new ArrayList<InAppDesc>();
    protected InAppDesc.InAppType inAppType;
    protected InAppInteractionListener inAppInteractionListener;
    protected String currentPlayingInAppSku;
    protected NumberFormat currencyFormat;

    public void setInApps(List<InAppDesc> inApps) {
        // Replaces the list without notifying observers, so the caller must request a refresh.
        this.inApps = inApps;
    }

    public void setCurrentPlayingInAppSku(String previewingInAppSku) {
        this.currentPlayingInAppSku = previewingInAppSku;
        // Rebinds every row so each can compare its sku to the new value and update its play
        // state.
        notifyDataSetChanged();
    }

    public interface InAppInteractionListener {

        void onPurchasingInApp(InAppDesc inAppDesc);

        void onDownloadingInApp(InAppDesc inAppDesc, int position);

        void onCancellingDownloadInApp(InAppDesc inAppDesc);

        void onPreviewingInApp(InAppDesc inAppDesc, boolean play, int position);
    }

    public InAppAdapter(List<InAppDesc> inApps, InAppInteractionListener inAppInteractionListener, InAppDesc.InAppType inAppType) {
        this.inApps = inApps;
        this.inAppType = inAppType;
        this.inAppInteractionListener = inAppInteractionListener;
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Ids are positions, as getItemId shows.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(InAppHolder holder, int position) {
        final InAppDesc inAppDesc = inApps.get(position);
        holder.buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (inAppInteractionListener != null) {
                    inAppInteractionListener.onPurchasingInApp(inAppDesc);
                }
            }
        });

        if (!TextUtils.isEmpty(inAppDesc.price)) {
            holder.buyBtn.setText(inAppDesc.price);
        }

        // No old price is shown for no discount, a negative one, or 100 percent; the last case
        // also keeps the formula below from dividing by zero.
        if (inAppDesc.discount <= 0 || inAppDesc.discount == 100) {
            holder.discountTv.setText("");
            holder.discountTv.setVisibility(View.GONE);
        } else {
            // Price before the discount, converted from micro units
            float realPrice = (100.f / (100 - inAppDesc.discount)) * inAppDesc.priceInMicro / 1000000;
            // With discount 25 and priceInMicro 7490000, realPrice is 100/75 × 7.49 ≈ 9.99,
            // formatted in the item's own currency rather than the locale's.
            try {
                currencyFormat.setCurrency(Currency.getInstance(inAppDesc.priceCurrency));
                holder.discountTv.setText(currencyFormat.format(realPrice));
                holder.discountTv.setVisibility(View.VISIBLE);
            } catch (NullPointerException ex) {
                // Reached when priceCurrency is null, since Currency.getInstance throws
                // NullPointerException for a null code.
                holder.discountTv.setText("");
                holder.discountTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public InAppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = null;

        // The item type given by the subclass constructor picks one of three row layouts.
        switch (inAppType) {
            case PACK:
                itemView = layoutInflater.inflate(R.layout.row_inapp_pack_item, parent, false);
                break;
            case FX:
                itemView = layoutInflater.inflate(R.layout.row_inapp_fx_item, parent, false);
                break;
            case FEATURE:
                itemView = layoutInflater.inflate(R.layout.row_inapp_feature_item, parent, false);
                break;
        }

        InAppHolder inAppHolder = new InAppHolder(itemView);

        // Strike-through is set once per holder, as discountTv only ever shows the pre-discount
        // price.
        inAppHolder.discountTv.setPaintFlags(inAppHolder.discountTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        return inAppHolder;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as stable ids, so an item's id changes whenever items move in the list.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return inApps == null ? 0 : inApps.size();
    }
}
