package com.example.tracerx;

/**
 * One CAN frame as ActivityCanMsg keeps it: id, time in seconds and lenvalu data bytes.
 */
class MsgCan
{
    int id;
    int utime;
    int lenvalu;
    byte[] valu;
}
