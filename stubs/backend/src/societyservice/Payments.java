// Part of the back-end stand-in (stubs/backend): the web methods for payments after entry: cheques, approvals, status, history, dues and invoices.
package societyservice;

class Payments {

    static void register(SocietyService s) {
    }
}
