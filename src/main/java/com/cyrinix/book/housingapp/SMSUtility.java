/*
 * Sends an SMS from a chosen SIM by reaching the platform's hidden telephony SMS service through
 * reflection.
 */
package com.cyrinix.book.housingapp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SMSUtility {

    /**
     * Maps simID 0 to the service "isms" and 1 to "isms2". Other values throw, and the generic
     * catch turns that into false. Returns true only when the reflective sendText call returned
     * without an exception. The actual send and delivery results arrive through sentIntent and
     * deliveryIntent.
     */
    public static boolean sendSMS(Context con, int simID, String toNum,
                                  String centerNum, String smsText, PendingIntent sentIntent,
                                  PendingIntent deliveryIntent) {

        try {
            String name;
            if (simID == 0) {
                name = "isms";
            }
            else if (simID == 1) {
                name = "isms2";
            } else {
                throw new Exception("can not get service which for sim '"
                        + simID + "', only 0,1 accepted as values");
            }
            // Gets the binder for the named service from ServiceManager.getService.
            // ISms.Stub.asInterface then wraps it into an object whose sendText can be invoked.
            Method method = Class.forName("android.os.ServiceManager")
                    .getDeclaredMethod("getService", String.class);
            method.setAccessible(true);
            Object param = method.invoke(null, name);
            Log.d("MM:", "name-" + name);
            method = Class.forName("com.android.internal.telephony.ISms$Stub")
                    .getDeclaredMethod("asInterface", IBinder.class);
            method.setAccessible(true);
            Object stubObj = method.invoke(null, param);
            Log.d("MM:", "version-" + Build.VERSION.SDK_INT);
            // Below API 18 sendText takes five arguments. From API 18 on it takes the calling
            // package name first, so the method is looked up with the matching six-argument
            // signature.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                method = stubObj.getClass().getMethod("sendText", String.class,
                        String.class, String.class, PendingIntent.class,
                        PendingIntent.class);
                method.invoke(stubObj, toNum, centerNum, smsText, sentIntent,
                        deliveryIntent);
                Log.d("MM:", "<18 delivered");
            } else {
                Log.d("MM:", "start sending in >=18");
                method = stubObj.getClass().getMethod("sendText", String.class,
                        String.class, String.class, String.class,
                        PendingIntent.class, PendingIntent.class);
                Log.d("MM:", con.getPackageName() + "~" + toNum + "~" + centerNum + "~" + smsText);
                method.invoke(stubObj, con.getPackageName(), toNum, centerNum,
                        smsText, sentIntent, deliveryIntent);
                Log.d("MM:", ">=18 delivered");
            }

            Log.d("MM:", "sent true");
            return true;
        } catch (ClassNotFoundException e) {
            Log.e("MM:", "ClassNotFoundException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("MM:", "InvocationTargetException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("MM:", "IllegalAccessException:" + e.getMessage());
        } catch (Exception e) {
            Log.e("MM:", "Exception:" + e.getMessage());
        }
        // Reached only after one of the catches above has logged its exception.
        return false;
    }
}
