// Part of the back-end stand-in (stubs/backend): the web methods for collections: payments, self-payments and other income.
package societyservice;

class Receipts {

    static void register(SocietyService s) {
    }
}
