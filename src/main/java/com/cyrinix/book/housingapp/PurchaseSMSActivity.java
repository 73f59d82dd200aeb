/*
 * Lets the user buy an SMS package and pay for it through Razorpay Checkout, then reports the
 * payment to a SOAP service. A custom dialog replaces the spinner's dropdown for choosing a
 * package. Each choice writes the rupee price into the tbtotpricetopurchase view, and the later
 * steps read the price from that view. The purchase button checks the required fields, makes a
 * receipt id, and runs DoPaymentOperation to create an order. Its order id goes to startPayment,
 * which opens Checkout. The Razorpay callbacks then either send the filled smsPurchaseModel as
 * JSON through SuccessPaymentOperation or open the failure screen.
 */
package com.cyrinix.book.housingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PurchaseSMSActivity extends MainActivity implements View.OnClickListener, PaymentResultListener {

    /**
     * SOAP method name and action used only by SuccessPaymentOperation; the order request declares
     * its own pair locally.
     */
    private static final String METHOD_NAME_PAYMENT_SUCCESS ="SendPaymentEmail";
    private static final String SOAP_ACTION_PAYMENT_SUCCESS = "http://tempuri.org/SendPaymentEmail";
    Checkout checkout;
    /**
     * lstpackageforspin has a "Select" placeholder at index 0 that lstpackage lacks, so a dialog
     * item maps to a spinner position by indexOf, e.g. "500 SMS" to 1.
     */
    List<String> lstpackage, lstpackageforspin;
    Dialog dialogpackage;
    LayoutInflater commoninflater;
    /**
     * Filled in stages: order id after order creation, buyer details, price and credentials in
     * startPayment, and address and payment id on success, when it is serialized whole.
     */
    SMSPurchaseModel smsPurchaseModel;
    SharedPreferences sp;
    /**
     * Receipt id, set in onClick before the order task starts; that task and startPayment read it
     * from this field.
     */
    String rcpt = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_purchasesms, contentFrameLayout);

        commoninflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogpackage = new Dialog(this);
        // The title bar is removed because populatePackageDialog adds its own heading row with a
        // close button.
        dialogpackage.requestWindowFeature(Window.FEATURE_NO_TITLE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String usrstr = sp.getString(Common.SP_LOGGED_USER, "");
        Gson g = new Gson();
        loggeduser = g.fromJson(usrstr, User.class);

        smsPurchaseModel = new SMSPurchaseModel();

        checkout = new Checkout();
        checkout.setKeyID("YOUR_RAZORPAY_KEY_ID");
        Checkout.preload(this.getApplicationContext());

        Spinner spinpurchase = findViewById(R.id.spinpurchasepackage);
        // Returning true consumes the touch, so the spinner's own dropdown never opens and
        // selection happens only through dialogpackage.
        spinpurchase.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogpackage.show();
                return true;
            }
        });


        EditText etsmscustomno = findViewById(R.id.etsmscustomno);
        etsmscustomno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field, for example after every digit is deleted, returns before
                // parseInt, and the price labels keep their last values.
                String customno = ((EditText)findViewById(R.id.etsmscustomno)).getText().toString();
                if(customno.isEmpty())
                    return;
                int text = Integer.parseInt(customno);
                // The price is 0.25 rupees per SMS: 200 SMS gives 50.0, shown as "50.0" and "Total
                // price for SMS - Rs. 50.0/-".
                double totcost = text * 0.25;
                ((TextView)findViewById(R.id.tbtotpricetopurchase)).setText(""+totcost);
                ((TextView)findViewById(R.id.tbtotcost)).setText("Total price for SMS - Rs. "+totcost+"/-");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.btnsmspurchase).setOnClickListener(this);
        populateSMSPackages();
    }

    /**
     * Builds the spinner list (with placeholder) and the dialog list (without it), then builds the
     * dialog from the second list.
     */
    public void populateSMSPackages() {
        lstpackage = new ArrayList<String>();
        lstpackageforspin = new ArrayList<String>();
        lstpackageforspin.add("Select");
        lstpackageforspin.add("500 SMS");
        lstpackageforspin.add("1000 SMS");
        lstpackageforspin.add("Custom");

        lstpackage.add("500 SMS");
        lstpackage.add("1000 SMS");
        lstpackage.add("Custom");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spin_layout, lstpackageforspin);
        Spinner spinpacket = findViewById(R.id.spinpurchasepackage);
        spinpacket.setAdapter(adapter);

        // Only the real packages are passed, so the "Select" placeholder can never be chosen from
        // the dialog.
        populatePackageDialog(lstpackage);

    }

    /**
     * Builds a vertical list inside a ScrollView: a heading row whose close button dismisses the
     * dialog, then one row per package, with the icon hidden.
     */
    private void populatePackageDialog(final List<String> lstpackage) {
        ScrollView bg = new ScrollView(getApplicationContext());
        LinearLayout fl = new LinearLayout(getApplicationContext());
        fl.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, so this gap is 10 px regardless of screen density.
        fparams.topMargin = 10;

        View dialogview = commoninflater.inflate(R.layout.layout_dialogheading, null);
        TextView tvheading = dialogview.findViewById(R.id.dialogheading);
        tvheading.setText("Select Package");
        ImageButton btnclose = dialogview.findViewById(R.id.dialogclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogpackage.dismiss();
            }
        });
        fl.addView(dialogview);

        for (final String pckval : lstpackage) {
            View vfl = commoninflater.inflate(R.layout.common_spinitem, null);
            final TextView tvitem = vfl.findViewById(R.id.tvspinitem);
            tvitem.setText(pckval);
            // The package text is stored as the tag, and the click handler reads it back to find
            // the spinner position and the price.
            tvitem.setTag(pckval);
            ImageView ivicon = vfl.findViewById(R.id.ivicon);
            ivicon.setVisibility(View.GONE);

            tvitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String itemval = (String) tvitem.getTag();
                    int posofval = lstpackageforspin.indexOf(itemval);
                    Spinner spinpurchase = findViewById(R.id.spinpurchasepackage);
                    spinpurchase.setSelection(posofval);

                    // Custom shows the count field so the TextWatcher can set the price; fixed
                    // packages hide it and write their price directly.
                    if(itemval.equals("Custom"))
                    {
                        ((EditText) findViewById(R.id.etsmscustomno)).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ((EditText) findViewById(R.id.etsmscustomno)).setVisibility(View.GONE);
                        // The two checks are independent: "1000 SMS" does not contain "500", so
                        // each fixed package matches exactly one block (Rs. 110 or Rs. 210).
                        if(itemval.contains("500"))
                        {
                            ((TextView)findViewById(R.id.tbtotpricetopurchase)).setText("110");
                            ((TextView)findViewById(R.id.tbtotcost)).setText("Total amount - Rs. 110/-");
                        }
                        if(itemval.contains("1000"))
                        {
                            ((TextView)findViewById(R.id.tbtotpricetopurchase)).setText("210");
                            ((TextView)findViewById(R.id.tbtotcost)).setText("Total amount - Rs. 210/-");
                        }


                    }
                    dialogpackage.dismiss();
                }
            });
            fl.addView(vfl);
        }

        fl.setLayoutParams(fparams);
        bg.addView(fl);
        bg.setBackgroundColor(getResources().getColor(R.color.background));
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        dialogpackage.setContentView(bg);
        Window window = dialogpackage.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The dialog window is stretched to the full display width reported by the default
        // display.
        wlp.width = width;
        window.setAttributes(wlp);




    }

    /**
     * Runs in DoPaymentOperation.onPostExecute with the server's order id. It copies the form
     * fields into smsPurchaseModel and converts the shown rupee price to paise. It then opens
     * Razorpay Checkout with those values.
     */
    public void startPayment(String orderid) {
        smsPurchaseModel.name = ((EditText)findViewById(R.id.etsmsname)).getText().toString();
        smsPurchaseModel.email = ((EditText)findViewById(R.id.etsmsemail)).getText().toString();
        smsPurchaseModel.mobile = ((EditText)findViewById(R.id.etsmscontact)).getText().toString();
        /*
        * You need to pass current activity in order to let Razorpay create CheckoutActivity
        * */
        final Activity activity = this;

        // Rupees are multiplied by 100 for currency subunits: "110" gives 11000 and a custom
        // "1.75" (7 SMS) gives 175; the int cast truncates any fraction.
        double price = (Double.parseDouble(((TextView)findViewById(R.id.tbtotpricetopurchase)).getText().toString()))*100;
        int priceval = (int) price;
        smsPurchaseModel.price = priceval +"";
        Log.e("MM","price-" + priceval);
        smsPurchaseModel.Receiptid = this.rcpt;

        //GENERATE USER ID
        if(smsPurchaseModel.name.length()>6)
        smsPurchaseModel.userid = smsPurchaseModel.name.substring(0,6);
        else
            smsPurchaseModel.userid = smsPurchaseModel.name + "123";
        smsPurchaseModel.password = generatePassword(8);

        String description = "name:" + smsPurchaseModel.name;
        String description1 = "uid:" + smsPurchaseModel.userid;

        smsPurchaseModel.description = description + "\n" + description1;

        try {
            // Checkout reports its outcome through onPaymentSuccess or onPaymentError; if building
            // the options or opening Checkout throws, the exception is only logged, and neither
            // callback follows.
            JSONObject options = new JSONObject();
            options.put("name",smsPurchaseModel.name);
            options.put("description", smsPurchaseModel.description);
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png");
            options.put("order_id", orderid);
            options.put("theme.color", "#3399cc");
            options.put("currency", "INR");
            options.put("amount", priceval);//pass amount in currency subunits
            options.put("prefill.email", smsPurchaseModel.email);
            options.put("prefill.contact",smsPurchaseModel.mobile);
            checkout.open(activity, options);
        } catch(Exception e) {
            Log.e("MM", "Error in starting Razorpay Checkout", e);
        }
    }

    /**
     * Requires len of at least 4, since positions 0 to 3 are always filled. They hold in fixed
     * order a lowercase letter, an uppercase letter, one of "!@#$" and a digit. The rest come from
     * the combined 66-character pool (26 + 26 + 4 + 10).
     */
    private String generatePassword(int len)
    {
        String NUMBER = "1234567890";
        String DATA_FOR_RANDOM_STRING = "";
        DATA_FOR_RANDOM_STRING += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        DATA_FOR_RANDOM_STRING += "abcdefghijklmnopqrstuvwxyz";
        DATA_FOR_RANDOM_STRING += "!@#$";
        DATA_FOR_RANDOM_STRING += NUMBER;
        // For generating password
        SecureRandom r = new SecureRandom();

        char[] password = new char[len];
        password[0]="abcdefghijklmnopqrstuvwxyz".charAt(r.nextInt(26));
        password[1]="ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(r.nextInt(26));
        password[2]="!@#$".charAt(r.nextInt(4));
        password[3]=NUMBER.charAt(r.nextInt(10));

        for (int i = 4; i < len; i++)
        {
            password[i]= DATA_FOR_RANDOM_STRING.charAt(r.nextInt(DATA_FOR_RANDOM_STRING.length()));
        }
        String password1="";

        // Joins the character array into the returned string one character at a time.
        for(int i=0;i<len;i++)
        {
            password1=password1+(password[i]);
        }
        return password1;
    }
    /**
     * Returns "Receipt_" followed by the first int from a Random seeded with 8.
     */
    private String GenerateReceipt() {
        return "Receipt_"+(new Random(8).nextInt());
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnsmspurchase) {
            if(CheckMandatoryField()){

                // rcpt must be assigned before execute, because DoPaymentOperation reads the
                // field, not only its argument.
                rcpt = GenerateReceipt();
                new DoPaymentOperation().execute(rcpt);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "All fields are mandatory. Fill them up.", Toast.LENGTH_LONG).show();
            }


        }
    }

    /**
     * Only name, email, contact and the spinner's displayed text are tested for emptiness; the
     * sender id is read but not included in the test.
     */
    private boolean CheckMandatoryField() {
        String senderid = ((EditText)findViewById(R.id.etsmssenderid)).getText().toString();
        String namesms = ((EditText)findViewById(R.id.etsmsname)).getText().toString();
        String email = ((EditText)findViewById(R.id.etsmsemail)).getText().toString();
        String contact = ((EditText)findViewById(R.id.etsmscontact)).getText().toString();
        String pack = ((Spinner)findViewById(R.id.spinpurchasepackage)).getSelectedItem().toString();

       if(namesms.isEmpty() || email.isEmpty() || contact.isEmpty() || pack.isEmpty())
        {return false;}
        else return true;
    }

    @Override
    public void onPaymentSuccess(String s) {
        Log.e("MM","success-" + s);
        smsPurchaseModel.address = loggeduser.HAddress;
        smsPurchaseModel.paymentid = s;
        Gson g = new Gson();
        String pmtmodel = g.toJson(smsPurchaseModel);

        new SuccessPaymentOperation().execute(pmtmodel);


    }

    @Override
    public void onPaymentError(int i, String s) {
        Log.e("MM","failure-" + i + "-" + s);
        Intent int1 = new Intent(getApplicationContext(),PaymentFailureActivity.class);
        int1.putExtra("price","INR "+ smsPurchaseModel.price);
        startActivity(int1);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the payment JSON as the "razorpmtstring" parameter of SendPaymentEmail in a SOAP 1.2
     * envelope, with dotNet set for a .NET style service. Any exception is logged and leaves the
     * response as "". onPostExecute ignores the result and always opens PaymentSuccessfulActivity.
     */
    private class SuccessPaymentOperation extends AsyncTask<String,Void,String>{
        int connstat;
        @Override
        protected String doInBackground(String... strings) {
            String userstr = strings[0];
            String response = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME_PAYMENT_SUCCESS);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("razorpmtstring");
            pi.setValue(String.valueOf(userstr));
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION_PAYMENT_SUCCESS, envelope);
                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
                response = resultsRequestSOAP.toString();
                System.out.println("Response::" + resultsRequestSOAP.toString());
                Log.e("MM","response-" + response);

            } catch (Exception e1) {
                System.out.println("Error" + e1);
                Log.e("MM","response-" + e1.toString());
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Intent int1 = new Intent(getApplicationContext(),PaymentSuccessfulActivity.class);
            startActivity(int1);
            finish();
        }


    }
    /**
     * Calls CreateRazorpayOrder in a SOAP 1.1 envelope with the amount in paise and the receipt
     * id, and returns the reply text as the order id. On an exception the error is printed and ""
     * is returned, which startPayment then uses as the order id.
     */
    private class DoPaymentOperation extends AsyncTask<String,Void,String>{
        int connstat;
        @Override
        protected String doInBackground(String... strings) {
            final String METHOD_NAME = "CreateRazorpayOrder";
            final String SOAP_ACTION = "http://tempuri.org/CreateRazorpayOrder";
            String response = "";
            SoapObject request = new SoapObject(Common.NAMESPACE, METHOD_NAME);
            PropertyInfo pi = new PropertyInfo();
            pi.setName("amount");
            pi.setValue((int) (Double.parseDouble(((TextView)findViewById(R.id.tbtotpricetopurchase)).getText().toString())*100));
            pi.namespace = Common.NAMESPACE;
            request.addProperty(pi);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("receiptno");
            pi1.setValue(String.valueOf(rcpt));
            pi1.namespace = Common.NAMESPACE;
            request.addProperty(pi1);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.URL);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
                response = resultsRequestSOAP.toString();
                System.out.println("Response::" + resultsRequestSOAP.toString());
                Log.e("MM","response-" + response);

            } catch (Exception e1) {
                System.out.println("Error" + e1);
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The order id is saved in the model before Checkout opens, so it is included in the
            // JSON sent after a successful payment.
            smsPurchaseModel.orderid = s;
            startPayment(s);
        }


    }


}
