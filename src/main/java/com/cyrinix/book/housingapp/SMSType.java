/*
 * Public-field record of an SMS type. toString returns SMSTypeName, so views that call toString
 * display the name.
 */
package com.cyrinix.book.housingapp;

public class SMSType {
    public int SMSTypeID;
    public String SMSTypeName;
    public String SMSBody;
    public String SMSTo;
    public String TemplateNo;
    public String Vars;
    @Override
    public String toString(){
        return SMSTypeName;
    }
}
