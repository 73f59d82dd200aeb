/*
 * Plain field holder: setting id, as-of month and year, cash in hand.
 */
package com.cyrinix.book.housingapp;

public class SettingsData {
    public int SettingId;
    public int asofmonth;
    public int asofyear;
    public double CashinHand;
}
