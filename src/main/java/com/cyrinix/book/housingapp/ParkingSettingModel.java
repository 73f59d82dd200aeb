/*
 * Public-field record of a housing's parking type and charge; toString returns only ParkingType.
 */
package com.cyrinix.book.housingapp;

public class ParkingSettingModel {
    public int HousingId;
    public int ParkingId;
    public String ParkingType;
    public Double ParkingCharge;

    @Override
    public String toString() {
        return ParkingType;
    }
}
