package com.telnetro.models;

/*************************************************
 *                  信令帧
 *************************************************/
public class SignalFrame extends VcaFrame {

}
