/*
 * Payment record that Gson fills and serializes field by field under these exact names; PaidOnStr
 * carries the month/day/year date shown in each row.
 */
package com.cyrinix.book.housingapp;

import java.util.Date;

public class OtherPayment {
        public int OtherPaymentID;
        public int HousingID;
        public String PaymentHead;
        public int PaymentMode;
        public Date PaidOn;
        public String ChequeNo;
        public Date ChequeDate;
        public String PaidOnStr;
        public int PaymentStatus;
        public int PaidAmount;
        public Date ChequeValidTill;
}
