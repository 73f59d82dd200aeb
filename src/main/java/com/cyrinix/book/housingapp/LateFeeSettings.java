package com.cyrinix.book.housingapp;

//Class from Webservice for Late fee settings
public class LateFeeSettings {
    /**
     * Public fields with no accessors; callers read and write them directly.
     */
    public int LatefeeId;

    public String PenaltyType;
    public String Occurence;
    public double PenaltyAmount;

    public int RecuringDays;

    public int HousingId;
}
