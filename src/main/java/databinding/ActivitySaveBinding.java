/*
 * Inflates activity_save with no parent and looks up the ad view container and the ads space once,
 * exposing them along with the RelativeLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import common.R;

/**
 * View binding for layout activity_save.
 */
public final class ActivitySaveBinding {

    private final RelativeLayout rootView;
    public final RelativeLayout adViewContainer;
    public final RelativeLayout saveAdsSpace;

    private ActivitySaveBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        this.adViewContainer = rootView.findViewById(R.id.ad_view_container);
        this.saveAdsSpace = rootView.findViewById(R.id.save_ads_space);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivitySaveBinding inflate(LayoutInflater inflater) {
        // The cast fails if the layout's root isn't a RelativeLayout.
        return new ActivitySaveBinding((RelativeLayout) inflater.inflate(R.layout.activity_save, null, false));
    }
}
