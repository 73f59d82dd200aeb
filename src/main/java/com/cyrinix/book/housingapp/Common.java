/*
 * Holds app-wide constants and static helpers: the SOAP endpoint and namespace, SharedPreferences
 * keys, code strings for payment modes, penalties, notices and SMS targets, and date, month, year
 * and number-parsing utilities. The helpers keep no state apart from lstHead, lstMonth and
 * lstYear, which the list builders replace on each call and then return. Month handling is driven
 * by the comma-separated months string, whose order gives month numbers 1 to 12. The
 * financial-year helpers treat April as the first month of the year. Current year and month come
 * from Calendar.getInstance(), so they follow the device clock and default time zone.
 */
package com.cyrinix.book.housingapp;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Common {

    /**
     * Endpoint of the ASMX web service that SOAP calls, such as the one in ContactUsActivity, are
     * posted to; NAMESPACE supplies the matching SOAP namespace.
     */
    public static String URL="https://housing-service.example/appservice.asmx";
    public static String BASE_URL="https://housing-service.example/";

    public static String PLAYSTORE_URL="https://play.google.com/store/apps/details?id=com.cyrinix.book.housingapp";
    public static String NAMESPACE="http://tempuri.org/";
    public static String DEMO_PROFILE_PIC="https://housing-service.example/uploads/users.png";

    public static String DEVICE_TOKEN="DeviceToken";

    public static String HEAD_3MONTH="Last 3 months";
    public static String HEAD_6MONTH="Last 6 months";
    public static String HEAD_FY="Financial Year";

    /**
     * Keys for values kept in SharedPreferences; ContactUsActivity reads SP_LOGGED_USER as the
     * logged-in User in JSON and decodes it with Gson.
     */
    public static String SP_LOGGED_USER="loggeduser";
    public static String SP_LOGGED_HOUSING_ID="loggedhousing";
    public static String SP_LOGGED_RTYPE="RType";
    public static String SP_LOGGED_USER_ROLE = "loggeduserrole";
    public static String SP_LOGGED_USER_ROLECODE = "loggeduserrolecode";

    public static String SP_ALLOW_FY="AllowedFY";
    public static String SP_MAX_USER="MaxUser";
    public static String SP_TOT_REG_USER="TotRegUsers";

    public static String SP_EXP_FOR_HEAD="exphead";
    public static String SP_PMT_FOR_MONTH="pmtmonth";
    public static String SP_PMT_FOR_YEAR="pmtyear";

    /**
     * Shared lists rebuilt by getPaymentDetailHeadList, getMonthList, getYearList and
     * getYearListWithSeed; each call puts a new list here, so a caller holding an earlier list
     * keeps its old contents.
     */
    public static List<String> lstHead;
    public static List<String> lstMonth;
    public static List<String> lstYear;

    public static int HOUSING_ID=1;

    public static int P_MODE_CASH=1;
    public static int P_MODE_CHEQUE=2;
    public static int P_MODE_ONLINE=3;
    public static int P_MODE_DEPOSIT_2BANK=4;

    public static String PAYMENT_TYPE_CASH="Cash";
    public static String PAYMENT_TYPE_BANK="Bank";
    public static String DEPOSIT_TYPE="Cash"+" Deposit to "+"Bank";
    public static String WHEELER_2="2 Wheeler";
    public static String WHEELER_4="4 Wheeler";

    public static String FUND_CASH_DEPOSIT="cashdeposit";
    public static String FUND_CASH_WITHDRAW="cashwithdraw";

    public static String COL_HEAD_FLAT="Flat";
    public static String COL_HEAD_PARKING="Parking";
    public static String COL_HEAD_WATER="Water";
    public static String COL_HEAD_LATE="Late";
    public static String COL_HEAD_MISC="Misc";
    public static String COL_HEAD_ENTRYFEE="EntryFee";

    public static String RES_TYPE_FIXED="fixed";
    public static String RES_TYPE_SQFT="sqft";

    public static String PENALTY_TYPE_AMOUNT="Fixed Price";
    public static String PENALTY_TYPE_AMOUNT_LABEL="Fixed Price (INR)";
    public static String PENALTY_TYPE_PERCENTAGE="Percentage";
    public static String PENALTY_TYPE_PERCENTAGE_LABEL="Percentage (%)";

    public static String PENALTY_OCCURENCE_ONETIME="One time";
    public static String PENALTY_OCCURENCE_RECURRING="Recurring";

    public static String BRD_COMPLAINT_MODE="complaint";
    public static String BRD_NOTICE_MODE="notice";

    public static String SP_DB_PAID_MEMBER="paidmembers";

    public static String SMS_TO_OWNER="OWN";
    public static String SMS_TO_OTHER="OTH";
    public static String SMS_TO_ALL="ALL";
    public static String SMS_TO_SEL="SEL";

    public static String FLAG_MODE_NEW="New";
    public static String FLAG_MODE_EDIT="Edit";

    public static String EDIT_ID_FROM_LIST="editid";

    public static String EXPENSE_TYPE_OTHER="OTHER";
    public static int EXPENSE_TYPE_OTHER_ID=14;

    public static String ONLINE_TYPE_CARD="CRD";
    public static String ONLINE_TYPE_CARD_DISPLAY="CARD";

    public static String ONLINE_TYPE_NETBANKING="NEFT/RTGS/IMPS";
    public static String ONLINE_TYPE_NETBANKING_DISPLAY="NEFT/RTGS/IMPS";

    public static String ONLINE_TYPE_UPI="UPI";
    public static String ONLINE_TYPE_UPI_DISPLAY="UPI";

    public static String ONLINE_TYPE_WALLET="WAL";
    public static String ONLINE_TYPE_WALLET_DISPLAY="WALLET";


    /**
     * Position in this string gives the month number used by getMonthList, GetMonthNo and
     * GetMonthnameOnNo, so reordering it changes every month mapping.
     */
    public static String months="January,February,March,April,May,June,July,August,September,October,November,December";

    /**
     * Formats the date to its four-digit year and parses that back, giving midnight on January 1
     * of that year in the default time zone; any day in June of year Y becomes January 1 of Y.
     * Returns null if formatting or parsing throws, as for a null date.
     */
    public static Date DateToStringToDateForServer(Date d)
    {
        Date date = null;
        try
        {
            Log.d("MM ","sel date "+d);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
            String fdate = formatter.format(d);
            date=formatter.parse(fdate);

            Log.d("MM ","formatted date - server "+date);

        }
        catch (Exception e) {
        }

        return date;

    }

    /**
     * Round-trips the date through a seconds-precision English pattern, so the result equals the
     * input with milliseconds dropped: 10:15:30.750 becomes 10:15:30.000. Returns null when the
     * input is null or parsing fails.
     */
    public static Date DateToStringToDate(Date d)
    {
        Date date = null;
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy HH:mm:ss",Locale.ENGLISH);
            String fdate = formatter.format(d);
            date=formatter.parse(fdate);

            Log.d("MM ","formatted date "+date);

        }
        catch (Exception e) {
        }

        return date;

    }

    /**
     * Gives the day, the abbreviated month name in the default locale and the four-digit year
     * joined by hyphens, or null if the date is null.
     */
    public static String DateForDisplay(Date d)
    {
        String date = null;
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            date = formatter.format(d);
            Log.d("MM ","date for display "+date);
        }
        catch (Exception e) {
        }

        return date;

    }


    // Verify whether the date format is MM-dd-yyyy
    public static String CheckDateFormatted(String date)
    {
        // Returns the string "valid" or "invalid" rather than a boolean. Leniency is off, so month
        // 13 or February 30 is rejected, and a null input also leaves "invalid".
        String dt="invalid";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
            formatter.setLenient(false);
            Date d=formatter.parse(date);
            dt="valid";
        }
        catch(Exception e)
        {

        }
        return dt;
    }

    /**
     * Builds the payment-head filter with "All" first, followed by the single heads; the same list
     * is also stored in lstHead.
     */
    public static List<String> getPaymentDetailHeadList()
    {
        lstHead = new ArrayList<String>();
        lstHead.add("All");
        lstHead.add("Flat");
        lstHead.add("Parking");
        lstHead.add("Water");
        lstHead.add("Late");
        lstHead.add("Misc");
        lstHead.add("Entry");
        return lstHead;
    }

    public static List<String> getMonthList()
    {
        lstMonth = new ArrayList<String>();
        // The "Select" placeholder at index 0 puts each month at its own number, so index 3 is
        // March.
        lstMonth.add("Select");
        for (String month:months.split(",")) {
            lstMonth.add(month);
        }
        return lstMonth;
    }
    /**
     * Lists "Select", then the current year Y and the two before it, Y-1 and Y-2, newest first.
     */
    public static List<String> getYearList()
    {
        lstYear = new ArrayList<String>();
        lstYear.add("Select");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        final Calendar rCal = Calendar.getInstance();
        Date rDate = rCal.getTime();
        int curyr=Integer.parseInt(sdf.format(rDate));
        lstYear.add(Integer.toString(curyr));
        lstYear.add(Integer.toString(curyr-1));
        lstYear.add(Integer.toString(curyr-2));

        return lstYear;
    }

    /**
     * Builds "start-end" labels for financial years that run from April to March. From April on,
     * the running year Y-(Y+1) comes first, and the loop then adds (Y-1)-Y and (Y-2)-(Y-1). In
     * month 5 the list is Select, Y-(Y+1), (Y-1)-Y, (Y-2)-(Y-1). In month 2 it is Select, (Y-1)-Y,
     * (Y-2)-(Y-1), because the running year started in Y-1.
     */
    public static List<String> getFinancialYearList()
    {
        List<String> yearList = new ArrayList<String>();
        yearList.add("Select");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        final Calendar rCal = Calendar.getInstance();
        Date rDate = rCal.getTime();
        int curyr=Integer.parseInt(sdf.format(rDate));

        SimpleDateFormat st = new SimpleDateFormat("MM");
        final Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        int curmonth=Integer.parseInt(st.format(date));

        if(curmonth>=4)
        {
            yearList.add(Integer.toString(curyr)+"-"+Integer.toString(curyr+1));
        }
        for(int i=0;i<2;i++)
        {
            yearList.add(Integer.toString(curyr-1)+"-"+Integer.toString(curyr));
            curyr=curyr-1;
        }

        return yearList;
    }

    /**
     * Any other seed, including 0, yields only "Select" and the current year; seed 2 adds Y-2
     * without Y-1.
     */
    public static List<String> getYearListWithSeed(int seed) //seed 1 adds the previous year, seed 2 adds the year two back
    {
        lstYear = new ArrayList<String>();
        lstYear.add("Select");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        final Calendar rCal = Calendar.getInstance();
        Date rDate = rCal.getTime();
        int curyr=Integer.parseInt(sdf.format(rDate));
        lstYear.add(Integer.toString(curyr));
        if(seed==1) {
            lstYear.add(Integer.toString(curyr - 1));
        }
        if(seed==2) {
            lstYear.add(Integer.toString(curyr - 2));
        }

        return lstYear;
    }

    /**
     * Returns the 1-based position of the name as a string, comparing trimmed values exactly and
     * case-sensitively, so " March " gives "3". An unknown name falls back to "1", and a null name
     * throws NullPointerException.
     */
    public static String GetMonthNo(String month)
    {
        String flag="1";

        String[] monthlst=months.split(",");
        int i=0;
        boolean fnd=false;
        for(i=0;i<monthlst.length && !fnd;i++)
        {
            if(monthlst[i].trim().equals(month.trim()))
            {
                fnd=true;
                flag=Integer.toString(i+1);
            }
        }


        return flag;
    }

    /**
     * mth must be 1 to 12; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String GetMonthnameOnNo(int mth)
    {
        String[] monthlst=months.split(",");

        return monthlst[mth-1];
    }

    /**
     * Expects the month number as text without a leading zero. The seven 31-day months and "2" are
     * listed, and anything else, including "02" or "04", gets the default "30". February is always
     * "28" here; the two-argument overload handles leap years.
     */
    public static String GetLastDayofMonth(String mth)
    {
        String lastday="30";

        switch (mth) {
            case "1" :
                lastday = "31";
                break;
            case "3" :
                lastday = "31";
                break;
            case "5" :
                lastday = "31";
                break;
            case "7" :
                lastday = "31";
                break;
            case "8" :
                lastday = "31";
                break;
            case "10" :
                lastday = "31";
                break;
            case "12" :
                lastday = "31";
                break;
            case "2" :
                lastday = "28";
                break;

        }


        return lastday;
    }

    /**
     * As GetLastDayofMonth(mth), except that February of a leap year gives "29".
     */
    public static String GetLastDayofMonth(String mth, String year)
    {
        // year must parse as an integer or NumberFormatException is thrown; a new
        // GregorianCalendar is used only for its leap-year rule.
        if (mth.equals("2") && new GregorianCalendar().isLeapYear(Integer.parseInt(year)))
            return "29";
        return GetLastDayofMonth(mth);
    }

    /**
     * Null gives ""; otherwise returns the trimmed toString, so 42 becomes "42".
     */
    public static String FormatString(Object s)
    {
        String frm="";
        try {
                if (s != null) {
                    frm = s.toString().trim();
                }
        }
        catch(Exception e)
        {
        }
        return frm;
    }

    /**
     * Parses toString as an int without trimming, so null, " 5", "12.5" or an out-of-range number
     * all give 0.
     */
    public static int FormatInt(Object s)
    {
        int frm=0;
        try {
                if (s != null) {
                    frm = Integer.parseInt(s.toString());
                }
        }
        catch(Exception e)
        {
        }
        return frm;
    }

    /**
     * Cuts a decimal string at the first dot, so "150.75" gives "150", and null or "" gives "0". A
     * dot at position 0 is not cut, so ".5" comes back unchanged, and no digit check is made.
     */
    public static String GetIntFromValAsString(String s)
    {
        String frm="0";
        try {
            if (s != null) {
                if(!s.equals(""))
                {
                    int ind=s.indexOf(".");
                    if(ind>0)
                    {
                        frm=s.substring(0,ind);
                        Log.e("MM","y-"+s+"~"+frm);

                        s=frm;
                    }
                    frm=s;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("MM","err-"+e.toString());
        }

        return frm;
    }

    /**
     * Joins the first character of each space-separated word, so "Late Fee Charge" gives "LFC". An
     * empty word, from a leading space, doubled spaces or an empty string, makes charAt(0) throw
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    public static String GetAbbreviatedString(String str)
    {

        String[] strvals=str.split(" ");

        String abbvals="";
        for(String s:strvals)
        {
            abbvals=abbvals+s.charAt(0);
        }

        return abbvals;
    }


    /**
     * Returns true only when the selected month and year fall in the current April-to-March
     * financial year and are not after the current month. Take current month 2 of year Y: (11,
     * Y-1) and (1, Y) pass. (3, Y) fails as a future month, and (3, Y-1) fails as part of the
     * previous financial year.
     */
    public static boolean CheckFY(int selected_month,int selected_year)
    {

        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        int curyear  = Integer.parseInt(formatter.format(currentTime));
        formatter = new SimpleDateFormat("MM");
        int curmonth  = Integer.parseInt(formatter.format(currentTime));

        boolean retkey=true;

            Log.e("MM","cur-"+curyear+"~"+curmonth+": sel-"+selected_year+"~"+selected_month);

            if (selected_year == curyear) //selected year is the current year
            {
                if (curmonth >= 4) // current more then march
                {
                    if(selected_month>=4 && selected_month<=curmonth) //selected month is more than equal to april and less than equal to current month
                    {
                        //do nothing retkey=true
                    }
                    else
                    {
                        //cannot exceed current month
                        retkey=false;
                    }
                }
                //------------------------------------------------------------------
                else if (curmonth <= 3)// current month in between jan to mar
                {
                    if(selected_month<=3 && selected_month<=curmonth) //selected month is in jan to mar and not after current month
                    {
                        //do nothing retkey=true
                    }
                    else
                    {
                        retkey=false;
                    }
                }
            }
            //--------------------------------------------------------------------------------------------
            else if ((selected_year == (curyear - 1)) && curmonth<=3)//selected year is the previous year and current month in between jan to mar
            {

                // Only reached in January to March, so any month from April to December of last
                // year lies in the running financial year.
                if (selected_month >= 4)//selected month is april or later
                {
                    //do nothing retkey=true
                } else {
                    retkey = false;
                }
            } else {
                // Any year other than the current one, or the previous one during January to
                // March, is outside the financial year.
                retkey = false;
            }

        return retkey;
    }

    /**
     * Counts how many months the selected date lies before the current one within the same year,
     * so current month 7 and selected month 3 give 4. A selected date in an earlier year always
     * gives 2, whatever the gap, and a future date gives 0.
     */
    public static int CalculateBackMonthsForCalender(Calendar currenttime,Calendar selecteddate)
    {
        Log.e("MM","tocheck-"+currenttime.getTime()+"~"+selecteddate.getTime());

        int retmonth=0;

        SimpleDateFormat smf = new SimpleDateFormat("MM");
        SimpleDateFormat syf = new SimpleDateFormat("yyyy");

        // Month and year are read through SimpleDateFormat, which uses the default time zone
        // rather than any zone set on the passed calendars.
        int curmonth=Integer.parseInt(smf.format(currenttime.getTime()));
        int selmonth=Integer.parseInt(smf.format(selecteddate.getTime()));
        int curyr=Integer.parseInt(syf.format(currenttime.getTime()));
        int selyear=Integer.parseInt(syf.format(selecteddate.getTime()));

        Log.e("MM","tocheck-"+curmonth+"~"+selmonth+"~"+curyr+"~"+selyear);

        if(curyr==selyear) // same year
        {
            if(curmonth>=selmonth)
            {
                retmonth=curmonth-selmonth;
            }
            else
            {
                //selected month is after the current month
            }
        }
        else
        {
            if(curyr>selyear)
            {
                retmonth=2;
            }
            else
            {
                //selected year is after the current year
            }
        }

        Log.e("MM","retmonth-"+retmonth);

        return retmonth;
    }
}
