// Part of the back-end stand-in (stubs/backend): the web methods for log-in, registration, passwords and the subscription.
package societyservice;

class Access {

    static void register(SocietyService s) {
    }
}
