/*
 * Plain data holder for a user's account, housing, flat, fee and subscription values. All of them
 * are public mutable fields with no constructor logic. Elsewhere in the app it is rebuilt from
 * stored JSON with Gson, and toString supplies a display label.
 */
package com.cyrinix.book.housingapp;

public class User {
    public int UserID;
    public int RoleID;
    public int RoleCode;
    public String UserName;
    public String Mobile;
    public String UEmail;
    public String Pwd;
    public int HousingID;
    public String HousingName;
    public String FlatNo;
    public String WingBlock;
    public String StartingMYr;
    public String ExpDateStr;
    public int ResidenceTypeID;
    public String ResidenceTypeName;
    public int MaxUsers;
    public int StartingMonth;
    public int StartingYear;
    public Double LateFee;
    public Double EntryFee;
    public Double ParkingFee;
    public Double PendingEntryFee;
    public Outstandings uOutstanding;
    public boolean subscriptionover;
    public int LeftDemoDays;
    public String CurrentPlan;
    public String Floor;
    public String ChargeDisplay;
    public String Note;
    public String HAddress;
    public boolean DuplicateMobile;
    public String OwnerContact;
    public boolean MaintenanceDisabled;
    public String Pictureurl;
    public boolean sendoutsms;
    public boolean Inactive;
    public String IMEINO;
    public String UniqueName;
    public String ProfilePicture;

    @Override
    public String toString() {
        // The label is the bare name when FlatNo is null; otherwise the name and flat are joined
        // by " - ". String.replace removes every "D/" in the flat, so UserName "X" with FlatNo
        // "D/101" gives "X - 101".
        String fullname=UserName;
        if(FlatNo!=null){
            fullname=UserName +" - "+FlatNo.replace("D/",""); //drop the D/ prefix from the flat number
        }
        return fullname;
    }
}
