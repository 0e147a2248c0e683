/*
 * Sends a text message to each comma-separated number passed in the launching intent's extras,
 * then finishes at once. It reports RESULT_OK if at least one number got a message and
 * RESULT_CANCELED otherwise, which MainActivity turns into a return or cancel page.
 */
package com.raldeza.gramitch.zadwizdriverapp2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.widget.Toast;

public class send_sms_to_cont extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms_to_cont);Bundle b = getIntent().getExtras();
        // finish() does not end this method: with no extras numb stays "", the loop below sends
        // nothing, and RESULT_CANCELED is set again.
        String numb="";
        if(b != null)
            numb = b.getString("var1");
        else{
            Intent intent = new Intent();
             Toast.makeText(send_sms_to_cont.this, "No Contact", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        String msg="";
        if(b != null)
            msg = b.getString("var2");
        else{
            Intent intent = new Intent();
            Toast.makeText(send_sms_to_cont.this, "No Message", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        try  {
            SmsManager smsManager = SmsManager.getDefault();
            // Example: "123, ,456" splits into "123", " " and "456"; the blank entry is skipped,
            // so two messages go out.
            String[] numbers=numb.split(",");
            String sent="";
            for (String number : numbers)
            {

                if(!number.trim().isEmpty()) {
                    smsManager.sendTextMessage(number, null, msg, null, null);
                    // sent becomes non-empty after the first message and decides both the toast
                    // and the result code.
                    sent="yes";
                }
            }
            if(sent!=""){
                Toast.makeText(send_sms_to_cont.this, "Message Sent!", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(send_sms_to_cont.this, "No Contact", Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent();
            intent.putExtra("var1","sd");
            setResult(sent!="" ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "SMS faild, please try again later!"+e.getMessage(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }


    }

}
