/*
 * Binds a list of PackStoreDesc entries into pack store rows for a RecyclerView. The constructor
 * and setPacks store the list and rebuild a parallel list of SKUs, so getItemIdByProductId can map
 * a product id to a row index. Each bind also reads outside state: the playing SKU, ImportManager
 * download ids, PackController's loaded session and billing status. When that state changes, rows
 * must be rebound through notifyDataSetChanged. Banner art comes from Picasso when a remote URL
 * exists, with a local or expansion-file image used as its placeholder.
 */
package com.evlevan.drumlive.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.beatsnap.R;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.drumlive.objects.PackStoreDesc;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.vending.expansion.zipfile.APKExpansionSupport;
import com.evlevan.remixlive.vending.expansion.zipfile.ZipResourceFile;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing the pack store list
 */
public final class DrumlivePackStoreAdapter extends RecyclerViewAdapter<DrumlivePackStoreAdapter.PackStoreViewHolder> {


	/**
	 * SKU of the pack whose preview is playing, set through setCurrentPlayingInAppSku and compared
	 * with each pack's sku during bind.
	 */
	protected String currentlyPlayingPackProductId;

	public static final class PackStoreViewHolder extends ClickableViewHolder {

		/**
		 * Both flags are rewritten on every bind: isActualPackLoaded from the loaded session's
		 * packId, and isEditable from isLocalOwned.
		 */
		public boolean isActualPackLoaded;
		public boolean isEditable;
		ImageView packArtBgView;
		TextView packNameTv;
		ImageButton packPreviewBtn;
		ImageView packPremiumImageView;
		View rewardedLayout;
		public ProgressBar packPreviewProgressBar;
		public ProgressBar packDownloadProgressBar;
		View selectedBackground;

		/**
		 * The pastel colour is picked once per holder, so a recycled holder keeps the same colour
		 * for whichever pack it shows next.
		 */
		ColorDrawable colorDrawablePlaceholder;

		PackStoreViewHolder (View itemView, OnViewHolderClickListener onViewHolderClickListener) {
			super(itemView, onViewHolderClickListener);

			packArtBgView = (ImageView) itemView.findViewById(R.id.pack_artwork_background);
			selectedBackground = itemView.findViewById(R.id.selected_background);
			colorDrawablePlaceholder = new ColorDrawable(ColorUtils.randomPastelColor());
			rewardedLayout = itemView.findViewById(R.id.rewarded_layout);
			packNameTv = (TextView) itemView.findViewById(R.id.pack_name_tv);
			packPreviewBtn = (ImageButton) itemView.findViewById(R.id.preview_play);
			packPreviewBtn.setOnClickListener(this);
			packPremiumImageView = (ImageView) itemView.findViewById(R.id.premium_logo);

			packPreviewProgressBar = (ProgressBar) itemView.findViewById(R.id.pack_preview_progress);
			packDownloadProgressBar = (ProgressBar) itemView.findViewById(R.id.pack_download_progress);
		}
	}

	private List<PackStoreDesc> packs = new ArrayList<>();
	/**
	 * Entry i is the sku of packs entry i, so this list must be rebuilt whenever packs changes.
	 */
	private List<String> productIds = new ArrayList<>();

	public DrumlivePackStoreAdapter(Context context, @NonNull List<PackStoreDesc> packs) {
		super(context, new int[]{R.id.media_content});
		// The list is kept as given, not copied, so productIds reflect it only as of the last
		// computeProductIds call.
		this.packs = packs;
		computeProductIds();
		// The stable ids are the row positions returned by getItemIdForViewType.
		setHasStableIds(true);
	}

	private void computeProductIds() {
		productIds.clear();
		for (PackStoreDesc pack : packs) {
			productIds.add(pack.sku);
		}
	}

	public void setPacks(@Nullable List<PackStoreDesc> packs) {
		if (packs == null){
			// A null argument empties the list held now in place, and that list may be the same
			// object a caller passed in earlier.
			this.packs.clear();
		} else {
			this.packs = packs;
		}
		computeProductIds();
		notifyDataSetChanged();
	}

	// region ------------------------ OVERRIDE METHODS ------------------------

	@Override
	public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, final int position, int viewType, List<Object> payloads) {
		final PackStoreViewHolder holder = (PackStoreViewHolder) viewHolder;
		final PackStoreDesc pack = packs.get(position);
		// TextUtils.equals tolerates null on either side, so a null playing SKU matches only a
		// pack whose sku is also null.
		boolean isPlaying = TextUtils.equals(currentlyPlayingPackProductId, pack.sku);
		if (isPlaying){
			holder.packPreviewBtn.setSelected(true);
		} else {
			// Progress is reset only when the row is not playing, so a recycled row does not show
			// another pack's preview progress.
			holder.packPreviewProgressBar.setProgress(0);
			holder.packPreviewBtn.setSelected(false);
		}

		// A negative download id means there is no download in progress for this SKU.
		boolean isDownloading = ImportManager.getInstance(holder.itemView.getContext()).getDownloadIDFromSku(pack.sku) >= 0;

		if (isDownloading){
			// A bar still at 0 has had no progress update yet, so it spins as indeterminate; once
			// progress is above zero, the real value is shown.
			if (holder.packDownloadProgressBar.getProgress() == 0){
				holder.packDownloadProgressBar.setIndeterminate(true);

			} else {
				holder.packDownloadProgressBar.setIndeterminate(false);
			}
		} else {
			holder.packDownloadProgressBar.setIndeterminate(false);
			holder.packDownloadProgressBar.setProgress(0);
		}

		if (TextUtils.isEmpty(pack.previewURLStr)){
			holder.packPreviewBtn.setVisibility(View.GONE);
		} else {
			holder.packPreviewBtn.setVisibility(View.VISIBLE);
		}

		holder.isEditable = pack.isLocalOwned;

		final SessionWrapperInfo currentSessionLoaded = PackController.instance.sessionInfo;
		if (currentSessionLoaded != null) {
			if (currentSessionLoaded.packId == pack.packId) {
				holder.isActualPackLoaded = true;
				holder.selectedBackground.setVisibility(View.VISIBLE);
			} else {
				holder.isActualPackLoaded = false;
				holder.selectedBackground.setVisibility(View.GONE);
			}
		} else {
			holder.isActualPackLoaded = false;
			holder.selectedBackground.setVisibility(View.GONE);
		}

		Drawable placeHolderDrawable = holder.colorDrawablePlaceholder;
		// Only strings that do not match a web URL are read as local artwork, so web URLs keep the
		// pastel placeholder.
		if (pack.localBannerArtworkUrl != null && !Patterns.WEB_URL.matcher(pack.localBannerArtworkUrl).matches()) {
			Uri uri = Uri.parse(pack.localBannerArtworkUrl);
			String filePath = uri.getPath();
			// The "/OBB:" prefix marks an entry inside the APK expansion zip. substring(5) strips
			// the prefix, so "/OBB:art/a.png" becomes "art/a.png".
			if (filePath.startsWith("/OBB:")) {
				filePath = filePath.substring(5, filePath.length());
				try {
					ZipResourceFile zipResourceFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, APKExpansionSupport.MAIN_VERSION_EXTENSION, APKExpansionSupport.PATCH_VERSION_EXTENSION);
					InputStream stream = zipResourceFile.getInputStream(filePath);
					// BitmapDrawable decodes the stream in its constructor, which is why the
					// stream can be closed right after.
					Drawable drawable = new BitmapDrawable(mContext.getResources(), stream);
					if (stream != null) {
						stream.close();
					}
					placeHolderDrawable = drawable;
					// The image is set at once and may later be replaced by Picasso. On
					// IOException the pastel placeholder stays.
					holder.packArtBgView.setImageDrawable(placeHolderDrawable);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Any other non-web string is decoded from its URI path as a plain file.
				placeHolderDrawable = new BitmapDrawable(mContext.getResources(), uri.getPath());
			}
		}

		if (!TextUtils.isEmpty(pack.bannerArtworkUrl)) {
			String packUrlToLoad = pack.bannerArtworkUrl;

			// Picasso shows the placeholder until the remote banner has loaded into the view.
			Picasso.with(holder.itemView.getContext())
					.load(packUrlToLoad)
					.placeholder(placeHolderDrawable)
					.into(holder.packArtBgView);
		} else {
			holder.packArtBgView.setImageDrawable(placeHolderDrawable);
		}

		holder.packNameTv.setText(pack.title);

		// Subscribers see neither the premium badge nor the rewarded layout, whatever the pack's
		// pricing type.
		if (BeatSnapBillingController.isSubscribed()) {
			holder.packPremiumImageView.setVisibility(View.INVISIBLE);
			holder.rewardedLayout.setVisibility(View.INVISIBLE);
		} else {
			switch (pack.pricingType) {
				case FREE:
					holder.packPremiumImageView.setVisibility(View.INVISIBLE);
					holder.rewardedLayout.setVisibility(View.INVISIBLE);
					break;
				case PREMIUM:
					holder.packPremiumImageView.setVisibility(View.VISIBLE);
					holder.rewardedLayout.setVisibility(View.INVISIBLE);
					break;
				case PREMIUM_WITH_REWARDED:
					holder.packPremiumImageView.setVisibility(View.INVISIBLE);
					// The rewarded layout stays visible until billing reports this SKU as unlocked
					// by reward.
					boolean rewardedPack = BeatSnapBillingController.isPackRewardedUnlocked(pack.sku);
					if (rewardedPack) {
						holder.rewardedLayout.setVisibility(View.INVISIBLE);
					} else {
						holder.rewardedLayout.setVisibility(View.VISIBLE);
					}
					break;
			}
		}

	}

	@Override
	public long getItemIdForViewType(int position, int viewType) {
		// The id is the position, the same index that getItemIdByProductId returns for a SKU.
		return position;
	}

	@Override
	public PackStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drumlive_pack, parent, false);
		return new PackStoreViewHolder(itemView, this);
	}

	// endregion

	public PackStoreDesc getPackAt(int position){
		// The incoming position is converted with getPositionForContent before indexing, whereas
		// the bind method indexes packs directly.
		position = getPositionForContent(position);
		return packs.get(position);
	}

	public long getItemIdByProductId(String productId){
		// Returns -1 when the product id is not in the current list.
		return productIds.indexOf(productId);
	}

	@Override
	public int getItemCountFor(int viewType) {
		return packs.size();
	}

	public void setCurrentPlayingInAppSku(String currentPlayingInAppSku) {
		currentlyPlayingPackProductId = currentPlayingInAppSku;
		// Every row is rebound, so the previously playing row is deselected and the new one is
		// selected.
		notifyDataSetChanged();
	}
}
