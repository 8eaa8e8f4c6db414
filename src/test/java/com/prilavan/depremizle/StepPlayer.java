/*
 * The start: MainActivity under Robolectric, playing the steps file named by -Dsteps, one step a
 * line, and printing each answer that the bridge sends back to JavaScript and each notification:
 *   call PLUGIN METHOD {options}   bluetooth on|off   permission grant|deny
 *   time MILLISECONDS              scan HEX RSSI      # a comment
 */
package com.prilavan.depremizle;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepPlayer {
    @Test
    public void play() throws Exception {
        MeshHost host = new MeshHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            String[] w = line.trim().split("\\s+", 4);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "call": host.call(w[1], w[2], w.length > 3 ? w[3] : "{}"); break;
                case "bluetooth": host.bluetooth(w[1].equals("on")); break;
                case "permission": host.permission(w[1].equals("grant")); break;
                case "time": host.time(Long.parseLong(w[1])); break;
                case "scan": host.scan(w[1], Integer.parseInt(w[2])); break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            host.out.forEach(System.out::println);
            host.out.clear();
        }
    }
}
