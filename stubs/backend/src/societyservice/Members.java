// Part of the back-end stand-in (stubs/backend): the web methods for the society's members.
package societyservice;

class Members {

    static void register(SocietyService s) {
    }
}
