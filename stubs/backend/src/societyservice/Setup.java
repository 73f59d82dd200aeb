// Part of the back-end stand-in (stubs/backend): the web methods for the society's settings, building, residence types, late fee, parking and expense heads.
package societyservice;

class Setup {

    static void register(SocietyService s) {
    }
}
