// Part of the back-end stand-in (stubs/backend): the web methods for dashboards, profile, contact us and feedback.
package societyservice;

class Home {

    static void register(SocietyService s) {
    }
}
