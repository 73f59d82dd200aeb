// Part of the back-end stand-in (stubs/backend): the web methods for the reports.
package societyservice;

class Reports {

    static void register(SocietyService s) {
    }
}
