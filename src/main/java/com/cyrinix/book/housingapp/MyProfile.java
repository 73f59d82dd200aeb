/*
 * Plain data holder with public fields for a user profile: name, email, mobile, flat and housing
 * details, picture, UserId and an IsDuplicate flag.
 */
package com.cyrinix.book.housingapp;

public class MyProfile {
    public String FullName;
    public String UEmail;
    public String UMobile;
    public String FlatNo;
    public String WingBlock;
    public String Floor;
    public String ProfilePic;
    public int UserId;
    public String HousingName;
    public String HousingAddress;
    public boolean IsDuplicate;
}
