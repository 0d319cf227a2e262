package com.pelvovo.smartmetro.model;

/**
 * One ride order of the record list: stations, time, price (yuan text), the order's JSON
 * (status, refund and channel are read from the JSON by the detail screen).
 */
public class QrRecordItem {
    private final String from, to, time, price, json;

    public QrRecordItem(String from, String to, String time, String price, String json, int status, int priceRefund, int channel) {
        this.from = from;
        this.to = to;
        this.time = time;
        this.price = price;
        this.json = json;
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

    public String getJson() {
        return json;
    }
}
