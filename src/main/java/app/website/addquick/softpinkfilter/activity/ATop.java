/*
 * Lets the user pick an image with ACTION_PICK, stores its uri under preference_intent_uri, then
 * moves on to ACrop and finishes itself. On first launch it also runs AppUtils.showSetup, which
 * stores the display width and the view height left over after the editor's menus and banner.
 * Results for the info request are ignored.
 */
package app.website.addquick.softpinkfilter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import common.AppUtils;
import common.R;

/**
 * Top screen: pick a picture to edit, or open the info screen.
 */
public final class ATop extends Activity implements View.OnClickListener {

    private final int pickRequestCode = 111;
    private final int infoRequestCode = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        // showSetup stores the flag, so this runs once. At 1080 by 2160 px, density 3 and no
        // banner height, the menus take 180 × 3 = 540 px and the view height is 1620.
        if (!AppUtils.INSTANCE.isSetupDone(getApplicationContext())) {
            AppUtils.INSTANCE.showSetup(this);
        }
        findViewById(R.id.top_pick).setOnClickListener(this);
        findViewById(R.id.top_info).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_pick) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, pickRequestCode);
        } else if (id == R.id.top_info) {
            startActivityForResult(new Intent(getApplicationContext(), AInfo.class), infoRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data, leaves this screen open.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Stored as APrepare stores a shared picture, then cropped
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(getString(R.string.preference_intent_uri), data.getData().toString())
                    .commit();
            startActivity(new Intent(getApplicationContext(), ACrop.class));
            finish();
        }
    }
}
