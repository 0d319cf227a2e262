package com.pelvovo.smartmetro.model;

/**
 * One interconnected-ride order: entry and exit station names, time, price in yuan, the order's
 * JSON and its status.
 */
public class OrderRecord2 {
    private String from;
    private String to;
    private String time;
    private String price;

    public OrderRecord2(String from, String to, String time, String price, String json, String status) {
        this.from = from;
        this.to = to;
        this.time = time;
        this.price = price;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }
}
