/*
 * Hosts a four-page tabbed pager of sample collections (packs, loops, drums and user samples)
 * under a toolbar that each page customizes when it becomes the current page. The inner adapter
 * keeps its own list of page fragments and creates each one lazily. It also lets the current page
 * be swapped in place: the replacement is added under the old fragment's tag, the old fragment is
 * removed, and it is flagged so getItemPosition reports POSITION_NONE for it once, which makes the
 * pager drop and re-fetch that slot. saveState and restoreState carry the page list through the
 * child fragment manager under "fragmentPage" plus index keys.
 */
package com.evlevan.remixlive.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PadController;

import java.util.ArrayList;
import java.util.Set;

public final class SampleTabFragment extends Fragment {

	static final private String PAGE_INDEX_KEY = "page_index";
	/**
	 * Fixes both getCount and the size of the adapter's page list.
	 */
	private static final int PAGE_NUMBER = 4;
	private Toolbar toolbar;
	private SamplePagerAdapter mSamplePagerAdapter;

	private ViewPager sampleViewPager;

	private PadController currentPadController;

	public SampleTabFragment() {
		// Required empty public constructor
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_sample_tab, container, false);

		toolbar = (Toolbar) vg.findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);

		// Uses the child fragment manager, so the pages are nested inside this fragment and
		// restored with it.
		mSamplePagerAdapter = new SamplePagerAdapter(getChildFragmentManager());
		sampleViewPager = (ViewPager) vg.findViewById(R.id.view_pager);
		sampleViewPager.setAdapter(mSamplePagerAdapter);

		TabLayout tabLayout = (TabLayout) vg.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(sampleViewPager);

		return vg;
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
		// Gives each collection page a reference back to this fragment as it attaches, including
		// pages restored by the fragment manager.
		if(childFragment instanceof AbstractCollectionFragment){
			((AbstractCollectionFragment) childFragment).setTabFragment(this);
		}
	}

	/**
	 * Replaces whichever page the pager currently shows, first seeding the replacement with saved
	 * state when any is given.
	 */
	public void changeFragment(AbstractCollectionFragment oldFragment, AbstractCollectionFragment replacementFragment, Fragment.SavedState savedStateToRestore){
		if(savedStateToRestore != null){
			replacementFragment.setInitialSavedState(savedStateToRestore);
		}
		int oldIndex = sampleViewPager.getCurrentItem();
		mSamplePagerAdapter.setFragment(replacementFragment, oldIndex, true);
		// Makes the pager call getItemPosition, which reports the swapped-out fragment as gone so
		// the slot is rebuilt from the replacement.
		mSamplePagerAdapter.notifyDataSetChanged();
	}

	public class SamplePagerAdapter extends FragmentPagerAdapter {


		/**
		 * The page last made primary; the adapter tracks it to stop a SamplesFragment preview
		 * player when the user leaves that page.
		 */
		private Fragment currentFragment = null;
		/**
		 * Used as the arguments of the page that getItem creates at restoredPosition;
		 * Integer.MIN_VALUE means no page is waiting for them.
		 */
		private Bundle fragmentState = new Bundle();
		private Fragment fragmentToBeInvalidated = null;
		/**
		 * Filled with nulls in the constructor so that get and set work for every index from 0 to
		 * 3.
		 */
		private final ArrayList<AbstractCollectionFragment> fragmentPages = new ArrayList<>(PAGE_NUMBER);
		int restoredPosition = Integer.MIN_VALUE;

		public SamplePagerAdapter(FragmentManager fm) {
			super(fm);
			for (int i = 0; i < PAGE_NUMBER; i++) {
				fragmentPages.add(null);
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			AbstractCollectionFragment cf = ((AbstractCollectionFragment) object);
			// setPrimaryItem is called repeatedly for the same page, so the toolbar is customized
			// only when the primary page actually changes.
			if (cf != currentFragment) {
				if (currentFragment != null && currentFragment instanceof SamplesFragment)
					((SamplesFragment) currentFragment).stopPreviewPlayer();
				cf.customizeToolbar(toolbar);

				currentFragment = cf;
			}
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the cached page when there is one, whether created earlier or put back by
			// restoreState.
			AbstractCollectionFragment fragment = fragmentPages.get(position);
			if (fragment == null) {
				Bundle args;
				switch (position) {
					case 0:
						fragment = new SamplePackFragment();
						args = new Bundle();
						args.putString("title_key", getString(R.string.packs));
						args.putBoolean("simple_version_key", true);
						fragment.setArguments(args);
						break;
					case 1:
						fragment = new InstrumentsFragment();
						args = new Bundle();
						args.putString("title_key", getString(R.string.loops));
						((InstrumentsFragment) fragment).setTypes(new String[]{String.valueOf(0), String.valueOf(1)});
						fragment.setArguments(args);
						break;
					case 2:
						fragment = new InstrumentsFragment();
						args = new Bundle();
						args.putString("title_key", getString(R.string.drums));
						((InstrumentsFragment) fragment).setTypes(new String[]{String.valueOf(2), String.valueOf(3)});
						fragment.setArguments(args);
						break;
					case 3:
						fragment = new SamplesFragment();
						args = new Bundle();
						args.putBoolean("isuser_key", true);
						fragment.setArguments(args);
						break;
					default:
						break;
				}
				// For the pending position, fragmentState replaces the default arguments set
				// above; the marker is then cleared so this happens only once.
				if (restoredPosition == position){
					fragment.setArguments(fragmentState);
					restoredPosition = Integer.MIN_VALUE;
				}
				fragmentPages.set(position, fragment);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_NUMBER;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.packs);
				case 1:
					return getString(R.string.loops);
				case 2:
					return getString(R.string.drums);
				case 3:
					return getString(R.string.user);
				default:
					return null;
			}
		}

		public void setFragment(AbstractCollectionFragment fragment, int index, boolean doTransaction) {
			// The outgoing fragment is remembered before it is overwritten, so getItemPosition can
			// single it out.
			fragmentToBeInvalidated = fragmentPages.get(index);
			fragmentPages.set(index, fragment);
			if (doTransaction) {
				FragmentManager childFragmentManager = getChildFragmentManager();
				FragmentTransaction ft = childFragmentManager.beginTransaction();
				// FragmentPagerAdapter looks pages up by tag, so giving the replacement the old
				// tag lets the pager find it for this position. Executing pending transactions
				// applies the swap before notifyDataSetChanged runs.
				ft.add(sampleViewPager.getId(), fragment, fragmentToBeInvalidated.getTag())
						.remove(fragmentToBeInvalidated).commitAllowingStateLoss();
				childFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public Parcelable saveState() {
			Bundle state = new Bundle();
			FragmentManager childFragmentManager = getChildFragmentManager();
			for (int i = 0; i < fragmentPages.size(); i += 1) {
				Fragment fragment = fragmentPages.get(i);
				if (fragment != null) {
					// Produces keys from "fragmentPage0" to "fragmentPage3"; slots that were never
					// created are skipped.
					String key = "fragmentPage" + i;
					childFragmentManager.putFragment(state, key, fragment);
				}
			}
			return state;
		}

		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_UNCHANGED;
			// Matches the flagged fragment by identity and clears the flag, so any later call
			// falls through to the default POSITION_UNCHANGED.
			if (object == fragmentToBeInvalidated) {
				fragmentToBeInvalidated = null;
				result = POSITION_NONE;
			} else {
				result = super.getItemPosition(object);
			}
			return result;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			if (state != null) {
				Bundle restoringState = (Bundle) state;
				restoringState.setClassLoader(loader);
				FragmentManager childFragmentManager = getChildFragmentManager();
				Set<String> keySet = restoringState.keySet();
				// When the manager returns no fragment list, nothing is restored and pages are
				// built fresh by getItem.
				if(childFragmentManager.getFragments() != null){
					for (String key : keySet) {
						if (key.startsWith("fragmentPage")) {
							// The slot index comes from the key suffix; for example
							// "fragmentPage2" gives 2.
							int index = Integer.parseInt(key.substring("fragmentPage".length()));
							AbstractCollectionFragment fragment = (AbstractCollectionFragment) childFragmentManager.getFragment(restoringState, key);
							if (fragment != null) {
								// Restored pages start with their menu hidden, as
								// FragmentPagerAdapter does for pages that are not primary, until
								// setPrimaryItem shows the current one.
								fragment.setMenuVisibility(false);
								fragmentPages.set(index, fragment);
							}
						}
					}
				}

			}
		}
	}
}
