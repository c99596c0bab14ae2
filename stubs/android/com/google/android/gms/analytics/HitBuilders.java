// Stand-in for the Google Analytics hit builders: a hit is a plain map of parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public ScreenViewBuilder addProduct(Product product) {
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
