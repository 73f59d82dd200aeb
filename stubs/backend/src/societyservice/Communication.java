// Part of the back-end stand-in (stubs/backend): the web methods for notices, complaints, important calls and SMS.
package societyservice;

class Communication {

    static void register(SocietyService s) {
    }
}
