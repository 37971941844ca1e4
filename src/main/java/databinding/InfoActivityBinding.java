/*
 * Inflates info_activity with no parent and looks up each view once: the consent popup, the theme
 * mode text and button, the ad view container and the ads space. It exposes them along with the
 * RelativeLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.R;

/**
 * View binding for layout info_activity.
 */
public final class InfoActivityBinding {

    private final RelativeLayout rootView;
    public final FrameLayout consentPopup;
    public final TextView themeModeText;
    public final Button themeModeButton;
    public final RelativeLayout adViewContainer;
    public final RelativeLayout infoAdsSpace;

    /**
     * Each lookup searches only the inflated tree, so a field is null when the layout lacks that
     * id.
     */
    private InfoActivityBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        this.consentPopup = rootView.findViewById(R.id.consent_popup);
        this.themeModeText = rootView.findViewById(R.id.theme_mode_text);
        this.themeModeButton = rootView.findViewById(R.id.theme_mode_button);
        this.adViewContainer = rootView.findViewById(R.id.ad_view_container);
        this.infoAdsSpace = rootView.findViewById(R.id.info_ads_space);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static InfoActivityBinding inflate(LayoutInflater inflater) {
        // The cast fails if info_activity's root isn't a RelativeLayout.
        return new InfoActivityBinding((RelativeLayout) inflater.inflate(R.layout.info_activity, null, false));
    }
}
