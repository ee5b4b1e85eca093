// Stand-in for the IGAW SDK's IgawCommerceProductModel (not served): one purchased product.
package com.igaworks.commerce;

import java.util.Map;

public class IgawCommerceProductModel {
    private final String text;

    private IgawCommerceProductModel(String text) {
        this.text = text;
    }

    /** Kept as productId:productName:amount paid:quantity:currency:category. */
    public static IgawCommerceProductModel create(String productId, String productName, double price, double discount, int quantity,
            IgawCommerce.Currency currency, IgawCommerceProductCategoryModel category, Map<String, String> extra) {
        return new IgawCommerceProductModel(productId + ":" + productName + ":" + (price - discount) * quantity + ":" + quantity + ":"
                + currency + ":" + (category == null ? "" : category.getCategory()));
    }

    @Override
    public String toString() {
        return text;
    }
}
