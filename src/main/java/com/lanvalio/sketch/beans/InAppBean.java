package com.lanvalio.sketch.beans;

/**
 * One product of the store's subscription list.
 */
public class InAppBean {
    public String sku;
    public String title;
    public double priceL;
    public String currency;
}
