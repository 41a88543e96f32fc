/*
 * Tests NetInterfaceSupport's parsing of interface-listing output, its entry-header recognition,
 * and its update thread. The helper parse feeds lines to scan_line_for_pararmeters with 1-based
 * line numbers and reads the netmask and packet counts back out. The helper program uses
 * reflection to obtain the cached program File fields, which FirstLineOfEntry compares against to
 * decide which output format it is reading.
 */
package com.lorsalix.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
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
        // The hex netmask 0xffff0000 has 16 one-bits, giving /16. The "packets:5" form with a
        // colon is read the same way as the spaced form.
        assertEquals("10.1.2.3/16", older.getIPv4CIDR());
        assertEquals(5L, older.getPacketsRx());
    }

    /** The cached program File that marks output as coming from that program. */
    private static File program(String field, String name) throws Exception
    {
        Field f = NetInterfaceSupport.class.getDeclaredField(field);
        f.setAccessible(true);
        // The field is set only if no value is cached yet, so a value already there is kept and
        // returned.
        if (f.get(null) == null)
            f.set(null, new File(name));
        return (File) f.get(null);
    }

    @Test
    public void headersWithAHyphenOrATwoWordTypeStartTheirOwnEntry() throws Exception
    {
        NetInterfaceSupport.ExternalInterfaceData ifconfig = new NetInterfaceSupport.ExternalInterfaceData(
            program("Cmd_ifconfig", "ifconfig"), null, null);
        // For the ifconfig form, the hyphenated name before the colon stays whole as the first
        // element.
        assertEquals("br-1a2b", NetInterfaceSupport.FirstLineOfEntry(
            "br-1a2b: flags=4099<UP,BROADCAST,MULTICAST>  mtu 1500", null, ifconfig)[0]);
        NetInterfaceSupport.ExternalInterfaceData ipconfig = new NetInterfaceSupport.ExternalInterfaceData(
            program("Cmd_ipconfig", "ipconfig.exe"), null, null);
        // For the ipconfig form, the name after "adapter" comes first and the adapter type,
        // possibly two words, comes second.
        assertArrayEquals(new String[] {"Wi-Fi", "Wireless LAN"},
            NetInterfaceSupport.FirstLineOfEntry("Wireless LAN adapter Wi-Fi:", null, ipconfig));
        assertArrayEquals(new String[] {"Local Area Connection", "Ethernet"},
            NetInterfaceSupport.FirstLineOfEntry("Ethernet adapter Local Area Connection:", null, ipconfig));
    }

    @Test
    public void theUpdateThreadCanBeSetAgainWhileItRuns()
    {
        try {
            NetInterfaceSupport.SetUpdateThread(false, NetInterfaceSupport.OneDay, 0);
            NetInterfaceSupport.SetUpdateThread(false, NetInterfaceSupport.OneDay, 0);
        } finally {
            // The finally block stops the thread even if a call throws, so it does not outlive the
            // test.
            NetInterfaceSupport.KillUpdateThread();
        }
    }
}
