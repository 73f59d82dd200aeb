/*
 * Public-field holder for Id, HousingName, RegNo, HAddress and three image strings.
 */
package com.cyrinix.book.housingapp;

public class BuildingEdit {
    public int Id;
    public String HousingName;
    public String RegNo;
    public String HAddress;
    public String CertificateImage;
    public String SignatureImage;
    public String SealImage;
}
