/*
 * Plain data holder with public fields and no logic: WingBlock, Floor, Sqft and FlatType strings,
 * two wheeler flags, two member names and MaintenanceDisabled.
 */
package com.cyrinix.book.housingapp;

public class MoreFieldsModel {

    public String WingBlock;
    public String Floor;
    public String Sqft;
    public String FlatType;
    public boolean Is2Wheeler;
    public boolean Is4Wheeler;
    public String OtherMember1;
    public String OtherMember2;

    public boolean MaintenanceDisabled;
}
