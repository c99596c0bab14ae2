package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Tap on a screenshot page of the more-block detail: opens the screenshots full screen there.
 */
public class ImageClickListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity.ImagePagerAdapter adapter;
    private final int position;

    public ImageClickListener(SharedMoreBlocksDetailActivity.ImagePagerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.getActivity().openImageViewer(position);
    }
}
