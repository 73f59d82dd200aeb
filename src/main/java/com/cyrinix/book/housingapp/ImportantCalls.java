/*
 * Data holder for a service or emergency contact phone number linked to a housing id.
 */
package com.cyrinix.book.housingapp;

public class ImportantCalls {
    public int Id;
    public String ServiceName;
    public String EmergencyName;
    public String Phone;
    public int HousingId;
}
