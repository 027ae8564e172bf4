/*
 * Shows the latest CAN frame for each identifier seen on the Bluetooth link. The activity
 * registers as a line listener in onCreate and unregisters in onDestroy. Each "+CANMSGV: " line is
 * parsed into a MsgCan and stored in m_canmsg, replacing any entry with the same id. The whole
 * table is then re-rendered as text.
 */
package com.example.tracerx;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityCanMsg extends AppCompatActivity implements GApp.CallbackInBluetooth {
    public TextView textInfo;
    /**
     * Filled from index 0 with no gaps, so the first null ends the list. Once 1024 distinct ids
     * are held, frames with new ids are not stored.
     */
    public MsgCan[] m_canmsg = new MsgCan[1024];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_can_msg);
        GApp.RegistredCallBackInBlutooth(this);
        textInfo = findViewById(R.id.textView_CanMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GApp.UnRegistredCallBackInBlutooth(this);
    }

    public void InBluetooth(String msg)
    {
        if(msg==null) return;
        if(msg.startsWith("+CANMSGV: "))
        {
            // After the 10-character prefix the line holds 8 hex digits of id, 8 of seconds, 2 of
            // byte count, then 2 per data byte, so 28 is the shortest line with an empty payload.
            if(msg.length()<28) return;
            msg = msg.substring(10, msg.length());
            String ids = msg.substring(0,8);
            MsgCan curmsg = new MsgCan();
            // An id of 80000000 hex or above is out of int range, and parseInt throws
            // NumberFormatException.
            curmsg.id = Integer.parseInt(ids,16);
            curmsg.utime = Integer.parseInt(msg.substring(8,16),16);
            String str1 = "";
            curmsg.lenvalu = Integer.parseInt(msg.substring(16,18),16);
            // The line needs two hex digits per data byte: a count of 3 needs 18 + 6 = 24
            // characters after the prefix.
            if(msg.length() < 18 + (curmsg.lenvalu<<1)) return;
            curmsg.valu = new byte[curmsg.lenvalu];
            StringBuilder stringBuilder1 = new StringBuilder();
            for(int i=0;i<curmsg.lenvalu<<1;i+=2)
            {
                str1 = msg.substring(i+18,i+20);
                curmsg.valu[i>>1] = (byte)Integer.parseInt(str1,16);

                str1 = Integer.toHexString(curmsg.valu[i>>1]&0xff).toUpperCase();
                if(str1.length()==1) str1 =  "0"+str1;
                stringBuilder1.append(str1+" ");
            }
            // A frame replaces the first entry with the same id; otherwise it takes the first free
            // slot.
            for(int i=0;i<m_canmsg.length;i++)
            {
                if(m_canmsg[i] == null){
                    m_canmsg[i] = curmsg;
                    break;
                }
                else{
                    if(curmsg.id == m_canmsg[i].id)
                    {
                        m_canmsg[i] = curmsg;
                        break;
                    }
                }
            }
            String strvall = "";
            for(int i=0;i<m_canmsg.length;i++)
            {
                if(m_canmsg[i] == null) break;
                MsgCan cur_can = m_canmsg[i];
                str1 = "";
                for(int k=0;k<cur_can.lenvalu;k++)
                {
                    String cursh = Integer.toHexString(cur_can.valu[k]&0xff).toUpperCase();
                    if(cursh.length() == 1) cursh = "0"+cursh;
                    str1+= cursh+" ";
                }
                // Ids are printed in decimal, so id 7FF appears as 2047.
                strvall = strvall + cur_can.id + " " + getDate(cur_can.utime) + " " + str1+"\r\n";
            }
            // Lines arrive on the Bluetooth reader thread; views change only on the UI thread.
            final String text = strvall;
            runOnUiThread(new Runnable() {
                public void run() {
                    textInfo.setText(text);
                }
            });

        }
    }

    private String getDate(long time)
    {
        // utime is in seconds, and Date takes milliseconds; SimpleDateFormat formats in the
        // device's default time zone.
        Date date = new Date(time*1000);
        // format (тут задаете какой формат хотите получить)
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss ");
        // получаем отформатированную дату
        String dateString = format.format(date);
        return dateString;
    }
}
