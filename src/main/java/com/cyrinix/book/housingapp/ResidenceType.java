/*
 * Public-field holder describing a residence type, with no behaviour other than toString.
 */
package com.cyrinix.book.housingapp;

public class ResidenceType {

    public int ResidenceTypeID;
    public String ResidenceTypeName;
    public String ChargeType;
    public int FlatCharge;

    public double FlatSqftCharge;
    public boolean AllowExpRpt;
    public boolean AllowIncExpRpt;
    public boolean AllowYrlyRpt;
    public boolean AllowPmtRpt;
    public boolean AllowOutRpt;
    public boolean DeletePossible;

    public ResidenceType()
    {

    }

    @Override
    public String toString()
    {
        // Returns only the name, which is null until it is set.
        return ResidenceTypeName;
    }
}
