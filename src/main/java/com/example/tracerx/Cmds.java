/*
 * One slot of GApp's outgoing command queue; cmd holds the text written.
 */
package com.example.tracerx;

class Cmds
{
    String cmd;
    String ans;
}
