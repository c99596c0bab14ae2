/*
 * Inflates an event button layout, caches its child views, and lets callers switch between an
 * active look (full-color icon, badge hidden) and an inactive look (grayscale icon, badge shown),
 * and set a click handler on the inner click area.
 */
package com.lanvalio.sketch.editor.component;

import app.common.util.DialogViewInflater;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;

public class ComponentEventButton extends LinearLayout {
  public ImageView iconImage;
  public TextView label;
  public ImageView badgeImage;
  public LinearLayout container;
  public LinearLayout clickArea;
  
  public ComponentEventButton(Context context) {
    super(context);
    initViews(context);
  }
  
  /**
   * Each call replaces the icon's previous filter, so a later setActive reverses this.
   */
  public void setInactive() {
    badgeImage.setVisibility(View.VISIBLE);
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0); //0 means grayscale
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
    iconImage.setColorFilter(filter);
  }
  
  /**
   * Called from the constructor; the setters rely on the fields it fills.
   */
  public final void initViews(Context context) {
    DialogViewInflater.inflate(context, this, R.layout.component_event_button);
    clickArea = findViewById(R.id.ll_click_area);
    badgeImage = findViewById(R.id.iv_badge);
    container = findViewById(R.id.ll_container);
    iconImage = findViewById(R.id.iv_icon);
    label = findViewById(R.id.tv_label);
  }
  
  public void setActive() {
    badgeImage.setVisibility(View.GONE);
    ColorMatrix colorMatrix = new ColorMatrix();
    // Saturation 1 keeps the original colors.
    colorMatrix.setSaturation(1);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
    iconImage.setColorFilter(filter);
  }
  
  /**
   * Only taps inside the click area reach the listener.
   */
  public void setClickListener(View.OnClickListener listener) {
    clickArea.setOnClickListener(listener);
  }
}
