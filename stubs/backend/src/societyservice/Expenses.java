// Part of the back-end stand-in (stubs/backend): the web methods for expenses, fund transfers, cash in hand and vouchers.
package societyservice;

class Expenses {

    static void register(SocietyService s) {
    }
}
