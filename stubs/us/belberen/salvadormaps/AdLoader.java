/*
 * Stand-in for the ad service, which is not rebuilt here: it puts one plain placeholder banner
 * with the word "Ad" into the layout, in place of what was there.
 */
package us.belberen.salvadormaps;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        layout.removeAllViews();
        layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
