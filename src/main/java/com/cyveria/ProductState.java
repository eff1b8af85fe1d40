package com.cyveria;

/**
 * The product being shared; its id is appended to the short code of Product_Sharing links.
 */
public final class ProductState {
    public static String productId;
}
