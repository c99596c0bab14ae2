// TEMP placeholder
package com.lanvalio.sketch.shared.views;

public class SharedViewsListActivity extends android.app.Activity {}
