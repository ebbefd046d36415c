/*
 * Reuses Ping's ping unchanged and adds only an ICMPv6 protocol constant.
 */
package com.calvodex.itom.pinger;

public class Ping6 extends Ping {

    protected static final int IPPROTO_ICMPV6 = 58;

    public static void main(String[] args) throws Exception {
        new Ping6();         
    }
}
