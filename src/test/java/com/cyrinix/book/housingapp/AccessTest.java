package com.cyrinix.book.housingapp;

import org.junit.Test;

import societyservice.Store;

import static org.junit.Assert.assertEquals;

public class AccessTest extends AppTestBase {

    @Test
    public void logInOpensTheDashboardWithTheUserStored() {
        Store.Row h = society("Green Park");
        user(h, "Asha Rao", "9800000001", "secret", 1);
        DashboardActivity d = login("9800000001", "secret");
        android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(d);
        assertEquals(h.integer("id"), sp.getInt(Common.SP_LOGGED_HOUSING_ID, 0));
        assertEquals(1, sp.getInt(Common.SP_LOGGED_USER_ROLECODE, 0));
    }
}
