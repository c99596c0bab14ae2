/*
 * Shows a language pack's version and description. setData and view creation may happen in either
 * order, since both call showDetail. showDetail writes the texts only when the data map and the
 * views are both present. The map is kept, so a recreated view shows the same data again.
 */
package app.common.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanvalio.sketch.R;

import java.util.HashMap;

import app.common.util.MapValueReader;

/**
 * The detail tab of a language pack: its version and description. Data set before the view
 * exists is shown once it does.
 */
public class DetailFragment extends Fragment {
    private HashMap<String, Object> detail;
    private TextView versionText;
    private TextView descriptionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        versionText = view.findViewById(R.id.tv_language_version);
        descriptionText = view.findViewById(R.id.tv_language_description);
        showDetail();
    }

    public void setData(HashMap<String, Object> detail) {
        this.detail = detail;
        showDetail();
    }

    private void showDetail() {
        // versionText stands in for both views, because both are looked up together in
        // onViewCreated.
        if (detail != null && versionText != null) {
            // The version is shown with a prefix, so a version of 1.2 reads "Ver 1.2".
            versionText.setText("Ver " + MapValueReader.getString(detail, "version"));
            descriptionText.setText(MapValueReader.getString(detail, "description"));
        }
    }
}
