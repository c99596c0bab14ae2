package sketch.lib.util;

import android.view.View;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Tap on a screenshot page: opens the screenshots full screen at that page.
 */
public class PreviewImageClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity.ViewPagerAdapter adapter;
    private final int position;

    public PreviewImageClickListener(SharedViewsDetailActivity.ViewPagerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.getActivity().openImageViewer(position);
    }
}
