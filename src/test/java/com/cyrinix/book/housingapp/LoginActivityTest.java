/*
 * Checks that a newly started login screen shows the mobile and password fields and a visible
 * login button, with the registration message hidden.
 */
package com.cyrinix.book.housingapp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void startsWithTheLoginForm() {
        LoginActivity a = start(LoginActivity.class);
        assertNotNull((EditText) a.findViewById(R.id.etloginMobile));
        assertNotNull((EditText) a.findViewById(R.id.etloginPwd));
        assertEquals(View.VISIBLE, ((Button) a.findViewById(R.id.btnlogin)).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linregmsg).getVisibility());
    }
}
