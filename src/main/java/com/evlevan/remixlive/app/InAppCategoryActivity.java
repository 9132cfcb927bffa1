/*
 * Shows three buttons leading into the store. The packs button opens InAppPackActivity; the FX and
 * features buttons open InAppDetailsActivity, with the chosen store type passed as an ordinal. The
 * toolbar's up arrow closes this screen.
 */
package com.evlevan.remixlive.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;

/**
 * Entry of the store: sample packs, FX and features
 */
public final class InAppCategoryActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // A static block runs once when the class loads, before any instance inflates its layout,
        // so AppCompat can load vector drawables from resources when this screen draws.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.store);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.packs_btn).setOnClickListener(this);
        findViewById(R.id.fx_btn).setOnClickListener(this);
        findViewById(R.id.features_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view.getId() == R.id.packs_btn) {
            intent = new Intent(this, InAppPackActivity.class);
        } else {
            intent = new Intent(this, InAppDetailsActivity.class);
            InAppDesc.InAppType storeType = view.getId() == R.id.fx_btn ? InAppDesc.InAppType.FX : InAppDesc.InAppType.FEATURE;
            // An ordinal travels as a plain int, so the receiver must turn it back through
            // InAppType.values() in the same enum order.
            intent.putExtra(InAppDetailsActivity.STORE_TYPE_KEY, storeType.ordinal());
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen, returning to whatever started it rather than to
        // a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
