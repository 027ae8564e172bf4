/*
 * Edits ten CAN filter values and ten mask values held on the device. onCreate registers for
 * incoming lines and queues the query commands TR+CANFLTn and TR+CANMSKn for n from 0 to 9.
 * Replies starting "+CANFLT" or "+CANMSK" fill the matching field. Pressing Enter in a field sends
 * "=value" for that index. A null line is taken as a lost link and shows a toast.
 */
package com.example.tracerx;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CActivity extends AppCompatActivity implements GApp.CallbackInBluetooth{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c);
        // Registering before the queries go out means the callback is in place when their replies
        // are read.
        GApp.RegistredCallBackInBlutooth(this);
        // Twenty commands go through BTSend: the first is written at once, and the rest wait in
        // the queue, one going out per OK or ERROR reply.
        for(int i=0;i<10;i++) {
            GApp.BTSend("TR+CANFLT" + i + "\r\n");
            GApp.BTSend("TR+CANMSK" + i + "\r\n");
        }
        // Position in this array is the channel number used in the command, so edit_canflt4 maps
        // to TR+CANFLT4.
        final int[] ids_flt = {R.id.edit_canflt0,
                               R.id.edit_canflt1,
                               R.id.edit_canflt2,
                               R.id.edit_canflt3,
                               R.id.edit_canflt4,
                               R.id.edit_canflt5,
                               R.id.edit_canflt6,
                               R.id.edit_canflt7,
                               R.id.edit_canflt8,
                               R.id.edit_canflt9 } ;
        final int[] ids_msk = {R.id.edit_canmsk0,
                               R.id.edit_canmsk1,
                               R.id.edit_canmsk2,
                               R.id.edit_canmsk3,
                               R.id.edit_canmsk4,
                               R.id.edit_canmsk5,
                               R.id.edit_canmsk6,
                               R.id.edit_canmsk7,
                               R.id.edit_canmsk8,
                               R.id.edit_canmsk9 } ;
        for(int i=0;i<ids_flt.length;i++)
        {
            final EditText editText = findViewById(ids_flt[i]);
            // Each listener captures its own EditText, so the text read is always from the field
            // that received the key.
            editText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // The index comes from the position of the pressed view's id in ids_flt.
                        int indfg =-1;
                        for(int k=0;k<ids_flt.length;k++)
                        {
                            if(ids_flt[k] == v.getId())
                            {
                                indfg = k;
                                break;
                            }
                        }
                        // An id not in the array still consumes the Enter key but sends nothing.
                        if(indfg < 0) return true;
                        String str1 = editText.getText().toString();
                        // For field 3 with text "7FF" this sends "TR+CANFLT3=7FF\r\n".
                        GApp.BTSend("TR+CANFLT"+indfg+"="+str1+"\r\n");
                        // Returning true consumes Enter. Other keys return false, so normal typing
                        // is handled by the field.
                        return true;
                    }
                    return false;
                }
            });
        }
        // Same handling for the mask fields, sending TR+CANMSKn=value.
        for(int i=0;i<ids_msk.length;i++)
        {
            final EditText editText = findViewById(ids_msk[i]);
            editText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        int indfg =-1;
                        for(int k=0;k<ids_msk.length;k++)
                        {
                            if(ids_msk[k] == v.getId())
                            {
                                indfg = k;
                                break;
                            }
                        }
                        if(indfg < 0) return true;
                        String str1 = editText.getText().toString();
                        GApp.BTSend("TR+CANMSK"+indfg+"="+str1+"\r\n");
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GApp.UnRegistredCallBackInBlutooth(this);
        Log.e("onDestroy", "CA");
    }

    /**
     * Lines arrive on the Bluetooth reader thread; a field set from there races the UI thread's
     * layout of it, so the text is posted to the UI thread.
     */
    private void SetTextOnUi(final EditText editText, final String text)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                editText.setText(text);
            }
        });
    }

    public void InBluetooth(String msg)
    {
        // A null line is treated as a lost link. The toast is posted to the UI thread because this
        // callback runs on the Bluetooth reader thread.
        if(msg == null)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Связь с устройством потеряна!", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        if(msg.startsWith("+CANFLT"))
        {
            // The single character after "+CANFLT" is the channel. A non-digit there throws
            // NumberFormatException, and a line shorter than 10 characters makes the substring
            // below throw.
            int ind = Integer.parseInt(msg.substring(7,8));
            int[] ids_flt = {R.id.edit_canflt0,
                    R.id.edit_canflt1,
                    R.id.edit_canflt2,
                    R.id.edit_canflt3,
                    R.id.edit_canflt4,
                    R.id.edit_canflt5,
                    R.id.edit_canflt6,
                    R.id.edit_canflt7,
                    R.id.edit_canflt8,
                    R.id.edit_canflt9 } ;
            if(ind<ids_flt.length)
            {
                // The two characters after the digit are skipped: for "+CANFLT3" followed by two
                // separator characters and "7FF", field 3 receives "7FF".
                String str1 = msg.substring(10,msg.length());
                EditText editText = findViewById(ids_flt[ind]);
                SetTextOnUi(editText, str1);

            }
        }
        else if(msg.startsWith("+CANMSK"))
        {
            // Same parsing for mask replies, with the channel digit at index 7 and the value from
            // index 10.
            int ind = Integer.parseInt(msg.substring(7,8));
            int[] ids_msk = {R.id.edit_canmsk0,
                    R.id.edit_canmsk1,
                    R.id.edit_canmsk2,
                    R.id.edit_canmsk3,
                    R.id.edit_canmsk4,
                    R.id.edit_canmsk5,
                    R.id.edit_canmsk6,
                    R.id.edit_canmsk7,
                    R.id.edit_canmsk8,
                    R.id.edit_canmsk9 } ;
            if(ind<ids_msk.length)
            {
                String str1 = msg.substring(10,msg.length());
                EditText editText = findViewById(ids_msk[ind]);
                SetTextOnUi(editText, str1);

            }
        }
        // Every line that reaches this listener is logged, including ones it ignores.
        Log.e("MyCall",msg);
    }
}
