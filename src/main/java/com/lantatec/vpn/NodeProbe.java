/*
 * Measures latency to an endpoint by running the system ping with three requests and taking the
 * median reported time. endpointHost validates the endpoint before it reaches the command line,
 * measure runs ping under a 5-second kill timer, and medianMillis parses the output. The caller's
 * running set holds the live process so it can be destroyed from outside. A result of -1 means no
 * measurement.
 */
package com.lantatec.vpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 用三次 ICMP 计算延迟中位数。 */
final class NodeProbe {
    private static final Pattern SAMPLE = Pattern.compile("time[=<]([0-9.]+)");
    private NodeProbe() {}
    /** 仅在端点的主机和端口格式合法时返回 host，避免把 ping 选项拼进命令。 */
    static String endpointHost(String endpoint) {
        if(endpoint==null) return null; String host, port;
        // The bracketed form needs a non-empty IPv6 host with ":port" right after ']', so
        // "[::1]:51820" gives "::1". Unbracketed hosts split at the last ':' and may not contain
        // ':' themselves.
        if(endpoint.startsWith("[")){int e=endpoint.indexOf(']'); if(e<2||e+1>=endpoint.length()||endpoint.charAt(e+1)!=':')return null; host=endpoint.substring(1,e); port=endpoint.substring(e+2); if(!host.contains(":"))return null;}
        else {int p=endpoint.lastIndexOf(':'); if(p<1)return null; host=endpoint.substring(0,p); port=endpoint.substring(p+1); if(host.contains(":"))return null;}
        // A leading '-' is refused so the host is never read as a ping option. Port "0" or "70000"
        // returns null.
        if(!host.matches("[a-zA-Z0-9.:_-]{1,253}")||host.startsWith("-")||!port.matches("[0-9]{1,5}"))return null; int p=Integer.parseInt(port);
        return p<1||p>65535?null:host;
    }
    static long medianMillis(String output) {
        ArrayList<Double> samples=new ArrayList<>(); Matcher m=SAMPLE.matcher(output==null?"":output);
        while(m.find()) try { double v=Double.parseDouble(m.group(1)); if(!Double.isNaN(v)&&!Double.isInfinite(v)&&v>=0)samples.add(v);}catch(NumberFormatException ignored){}
        // Picks index size/2: samples 10.2, 12.7 and 30 give 12.7, rounded to 13. Sub-millisecond
        // values become 1, so 0 is never returned.
        if(samples.isEmpty())return -1; Collections.sort(samples); return Math.max(1,Math.round(samples.get(samples.size()/2)));
    }
    static long measure(String endpoint, Set<Process> running) {
        final String host=endpointHost(endpoint); if(host==null||Thread.currentThread().isInterrupted())return -1; Process started=null; Timer timer=new Timer(true);
        // -c 3 sends three requests, and -W 1 waits one second per reply. The timer destroys ping
        // after 5 seconds, so waitFor cannot block longer than that.
        try { started=new ProcessBuilder("/system/bin/ping", host.contains(":")?"-6":"-4","-n","-c","3","-W","1",host).redirectErrorStream(true).start(); running.add(started); Process p=started; timer.schedule(new TimerTask(){public void run(){p.destroy();}},5000); if(Thread.currentThread().isInterrupted())return -1; p.waitFor();
            // Output is read after exit, and no more lines are taken once 16384 characters have
            // been collected.
            StringBuilder out=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream(),StandardCharsets.UTF_8))){String l;while((l=r.readLine())!=null&&out.length()<16384)out.append(l).append('\n');}
            return medianMillis(out.toString());
        } catch(InterruptedException e){Thread.currentThread().interrupt(); return -1;} catch(Exception e){return -1;} finally { timer.cancel(); if(started!=null){started.destroy(); running.remove(started);} }
    }
}
