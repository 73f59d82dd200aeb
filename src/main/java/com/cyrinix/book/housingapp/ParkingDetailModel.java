/*
 * Public-field record of one user's parking entry in a housing: parking type, vehicle kind, count
 * and vehicle numbers.
 */
package com.cyrinix.book.housingapp;

public class ParkingDetailModel {
    public int ParkingDetailID;
    public int HousingId;
    public int UserId;
    public int ParkingTypeId;
    public String VehicleType;
    public int NoofVehicle;
    public String VehicleNos;
}
