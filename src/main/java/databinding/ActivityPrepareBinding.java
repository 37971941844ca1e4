/*
 * Inflates activity_prepare with no parent and looks up the banner container once, exposing it
 * along with the RelativeLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import common.R;

/**
 * View binding for layout activity_prepare.
 */
public final class ActivityPrepareBinding {

    private final RelativeLayout rootView;
    public final RelativeLayout bannerContainer;

    private ActivityPrepareBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null here when the layout has no view with this id.
        this.bannerContainer = rootView.findViewById(R.id.banner_container);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityPrepareBinding inflate(LayoutInflater inflater) {
        return new ActivityPrepareBinding((RelativeLayout) inflater.inflate(R.layout.activity_prepare, null, false));
    }
}
