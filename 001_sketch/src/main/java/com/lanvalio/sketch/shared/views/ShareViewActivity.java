// TEMP placeholder
package com.lanvalio.sketch.shared.views;

public class ShareViewActivity extends android.app.Activity {}
