/*
 * Base for list fragments whose content comes from one loader, R.id.loader_content, restarted
 * whenever the search text changes. onCreate first sets the subclass's default content URI, then
 * applies saved state and then fragment arguments, so an argument wins over a saved value for the
 * same key. onActivityCreated starts the loader, and the query listener restarts it with the new
 * filterSearchText. The parent class name and saved state let backBtnPressed rebuild the previous
 * fragment through the SampleTabFragment set by setTabFragment.
 */
package com.evlevan.remixlive.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.remixlive.R;

public abstract class AbstractCollectionFragment<D> extends RecyclerViewFragment
		implements LoaderManager.LoaderCallbacks<D> {
	public static final String CONTENT_URI_KEY = "content_uri";
	public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
	public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
	public static final String PARENT_CLASS_NAME = "parent_class_name";
	public static final String TITLE_KEY = "title_key";
	public static final String QUERY = "search_query";

	protected Uri contentUri;

	protected String title = "";
	protected String subTitle = "";
	protected String filterSearchText = null;

	protected SampleTabFragment tabFragment;
	protected String parentClassName;
	protected SavedState parentSavedState;
	protected SearchView searchView;

	protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			return manageTextChange(newText);
		}

		@Override
		public boolean onQueryTextSubmit(String newText) {
			return manageTextChange(newText);
		}
	};

	/**
	 * Returns true only when the filter really changed and the loader was restarted; it returns
	 * false when detached, when the text is unchanged, or when both old and new are empty, so null
	 * and "" count as the same.
	 */
	protected boolean manageTextChange(String newText) {

		if (getActivity() != null) {
			// check if we were empty and still are empty. DO NOTHING
			final boolean wasEmpty_IsEmpty = TextUtils.isEmpty(filterSearchText) && TextUtils.isEmpty(newText);
			//check that this is a new text.


			if (TextUtils.equals(newText, filterSearchText) || wasEmpty_IsEmpty) {
				return false;
			} else {
				// set the new Text filter and restart loader.
				filterSearchText = newText;
				// Restarting with the same id drops the previous results, so this fragment's
				// loader callbacks run again for the new filterSearchText.
				getLoaderManager().restartLoader(R.id.loader_content, null, this);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		if (searchView != null) {
			// Detaching the listener stops query events after the view is gone from restarting the
			// loader of this fragment.
			searchView.setOnQueryTextListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(CONTENT_URI_KEY, contentUri);
		// The parent class and state are saved only together, matching backBtnPressed, which needs
		// both.
		if (!TextUtils.isEmpty(parentClassName) && parentSavedState != null) {
			outState.putString(PARENT_CLASS_NAME, parentClassName);
			outState.putParcelable(PARENT_SAVED_STATE_KEY, parentSavedState);
		}
		// An empty query is not saved, so after restore filterSearchText keeps its null default.
		if (!TextUtils.isEmpty(filterSearchText)) {
			outState.putString(QUERY, filterSearchText);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of reloading.
		loaderManager.initLoader(R.id.loader_content, null, this);
	}

	protected abstract Uri getDefaultContentUri();

	/**
	 * Retrieve Informations from Given bundle and configure the fragment according to it
	 *
	 * @param bundle The bundle where the informations can come from.
	 */
	protected void retrieveInfoFromBundle(Bundle bundle) {
		// Each key overwrites its field only when present, so missing keys keep defaults or
		// earlier values.
		if (bundle.containsKey(TITLE_KEY)) {
			title = bundle.getString(TITLE_KEY);
		}

		if (bundle.containsKey(CONTENT_URI_KEY)) {
			contentUri = bundle.getParcelable(CONTENT_URI_KEY);
		}

		if (bundle.containsKey(PARENT_SAVED_STATE_KEY)) {
			parentSavedState = bundle.getParcelable(PARENT_SAVED_STATE_KEY);
		}
		if (bundle.containsKey(PARENT_CLASS_NAME)) {
			parentClassName = bundle.getString(PARENT_CLASS_NAME);
		}
		if (bundle.containsKey(QUERY)) {
			filterSearchText = bundle.getString(QUERY);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentUri = getDefaultContentUri();
		if (savedInstanceState != null) {
			retrieveInfoFromBundle(savedInstanceState);
		}
		final Bundle bundle = getArguments();
		if (bundle != null) {
			retrieveInfoFromBundle(bundle);
		}
	}

	/**
	 * Rebuild the parent fragment and put it in view
	 */
	public void backBtnPressed() {
		// Needs parent state, class name and tab fragment all set; otherwise pressing back does
		// nothing here.
		if (parentSavedState != null && !TextUtils.isEmpty(parentClassName) && tabFragment != null) {
			final Fragment fragment = Fragment.instantiate(getActivity(), parentClassName);
			// The cast throws ClassCastException if the parent class name is not an
			// AbstractCollectionFragment subclass.
			tabFragment.changeFragment(this, (AbstractCollectionFragment) fragment, parentSavedState);
		}
	}

	public void customizeToolbar(Toolbar toolbar) {
		// Wipes the previous fragment's menu, navigation icon and handler so each fragment starts
		// from a blank toolbar.
		toolbar.getMenu().clear();
		toolbar.setNavigationIcon(null);
		toolbar.setNavigationOnClickListener(null);
		toolbar.setTitle(title);
		toolbar.setSubtitle(subTitle);
	}

	public void setTabFragment(SampleTabFragment tabFragment) {
		this.tabFragment = tabFragment;
	}
}
