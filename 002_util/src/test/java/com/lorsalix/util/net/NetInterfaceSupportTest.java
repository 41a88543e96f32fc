package com.lorsalix.util.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetInterfaceSupportTest
{
    private static NetInterfaceSupport parse(String[] lines)
    {
        NetInterfaceSupport nis = new NetInterfaceSupport("eth0");
        for (int i = 0; i < lines.length; i++)
            nis.scan_line_for_pararmeters(lines[i], i + 1, null);
        return nis;
    }

    @Test
    public void readsNetmaskAndPacketCountsInBothIfconfigForms()
    {
        NetInterfaceSupport current = parse(new String[] {
            "        inet 192.0.2.2  netmask 255.255.255.0  broadcast 192.0.2.255",
            "        RX packets 12  bytes 28158592 (26.8 MiB)",
            "        TX packets 34  bytes 160815 (157.0 KiB)"});
        assertEquals("192.0.2.2/24", current.getIPv4CIDR());
        assertEquals(12L, current.getPacketsRx());
        assertEquals(34L, current.getPacketsTx());

        NetInterfaceSupport older = parse(new String[] {
            "\tinet 10.1.2.3 netmask 0xffff0000 broadcast 10.1.255.255",
            "          RX packets:5 errors:0 dropped:0 overruns:0 frame:0"});
        assertEquals("10.1.2.3/16", older.getIPv4CIDR());
        assertEquals(5L, older.getPacketsRx());
    }
}
