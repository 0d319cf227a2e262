/*
 * Holds one refund for display, with all values set once in the constructor. getCurrentTime
 * returns the last update time, and getAmount returns the refund price rather than the total
 * price.
 */
package com.pelvovo.smartmetro.model;

/**
 * One refund of an order: status 10/20/30/40, prices in cents, created and last updated times.
 */
public class RefundItem {
    private String orderCode;
    private int status;
    /**
     * Both prices are kept as text, so no arithmetic is done here.
     */
    private String totalPrice;
    private String price;
    private String timeCreate;
    private String timeUpdate;

    public RefundItem(String orderCode, int status, String totalPrice, String price, String timeCreate, String timeUpdate) {
        this.orderCode = orderCode;
        this.status = status;
        this.totalPrice = totalPrice;
        this.price = price;
        this.timeCreate = timeCreate;
        this.timeUpdate = timeUpdate;
    }

    public int getStatus() {
        return status;
    }

    public String getCreateTime() {
        return timeCreate;
    }

    public String getCurrentTime() {
        return timeUpdate;
    }

    public String getAmount() {
        return price;
    }
}
