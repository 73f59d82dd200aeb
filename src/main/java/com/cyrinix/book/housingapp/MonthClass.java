/*
 * Holds a month id and name; toString returns only the name for display.
 */
package com.cyrinix.book.housingapp;

public class MonthClass {
    public int monthid;
    public String monthname;

    @Override
    public String toString() {
        return monthname;
    }


}
