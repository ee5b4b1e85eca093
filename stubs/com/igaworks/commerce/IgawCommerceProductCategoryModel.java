// Stand-in for the IGAW SDK's IgawCommerceProductCategoryModel (not served): a product category.
package com.igaworks.commerce;

public class IgawCommerceProductCategoryModel {
    private final String category;

    private IgawCommerceProductCategoryModel(String category) {
        this.category = category;
    }

    public static IgawCommerceProductCategoryModel create(String category) {
        return new IgawCommerceProductCategoryModel(category);
    }

    public String getCategory() {
        return category;
    }
}
