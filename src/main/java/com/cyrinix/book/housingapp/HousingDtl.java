/*
 * Plain data holder for a housing's name and address, its administrator's contact details, and a
 * user limit.
 */
package com.cyrinix.book.housingapp;

public class HousingDtl {
    public int Id;
    public String HousingName;
    public String HAddress;
    public String City;
    public String Pincode;
    public String ref_AdminName;
    public String ref_AdminMobile;
    public String ref_AdminEmail;
    public int MaxUsers;

}
