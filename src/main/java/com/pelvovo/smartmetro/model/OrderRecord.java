/*
 * Mutable order record holding title, subtitle, location, duration, paid flag, date and a guid,
 * filled either field by field through the no-argument constructor and setters or all at once
 * through the eight-argument constructor.
 */
package com.pelvovo.smartmetro.model;

import java.util.Date;

public class OrderRecord{
    private String title;
    private String subtitle;
    /**
     * No constructor or setter writes this field, and it has no getter; the sequence value lives
     * in count instead.
     */
    private int sequence;
    private int count;
    private String location;
    private int duration;
    private boolean paid;
    /**
     * The Date reference is kept as given, so later changes to that Date object show up through
     * getDate.
     */
    private Date date;
    private String guid;

    public OrderRecord()
    {

    }


    /**
     * The sequence argument is stored in count, so getCount returns it; setSequence and setCount
     * therefore overwrite the same field.
     */
    public OrderRecord(String guid ,String title, int sequence, String subtitle, String location,
                     int duration, boolean paid, Date date)
    {
        this.title = title;
        this.count = sequence;
        this.subtitle = subtitle;
        this.location = location;
        this.duration = duration;
        this.paid = paid;
        this.date = date;
        this.guid = guid;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setSequence(int sequence) {
        this.count = sequence;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLocation() {
        return location;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPaid() {
        return paid;
    }

    public Date getDate() {
        return date;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
