/*
 * Holds one outstanding-dues record as public fields, with no behaviour of its own.
 */
package com.cyrinix.book.housingapp;

public class Outstandings {
    public int OutstandingID;
    public String Asof;
    public String AsofMonth;
    public String AsofYear;
    public Double OutstandingAmount;
    public Double LateAmount;
    public Double ParkingAmount;
    public Double PendingEntryFee;

}
