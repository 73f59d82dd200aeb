/*
 * Complaint title record; toString returns Title, so the object shows as its title wherever it is
 * turned into text.
 */
package com.cyrinix.book.housingapp;

public class ComplaintTitle {

    public int ComplaintTitleId;
    public String Title;
    public int HousingId;

    @Override
    public String toString() {   return Title;    }
}
